package com.galrovan.androidapp.ui.comm;

import android.content.Context;
import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Html.TagHandler for the server's HTML content: the text inside &lt;style&gt; and
 * &lt;script&gt; is dropped, so it does not show as text; other unknown tags are ignored as
 * Html.fromHtml does anyway.
 */
public class MxgsaTagHandler implements Html.TagHandler {

	private final Context context;
	private final Deque<Integer> hiddenStarts = new ArrayDeque<Integer>();

	public MxgsaTagHandler(Context context) {
		this.context = context;
	}

	@Override
	public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
		if (!"style".equalsIgnoreCase(tag) && !"script".equalsIgnoreCase(tag)) {
			return;
		}
		if (opening) {
			hiddenStarts.push(output.length());
		} else if (!hiddenStarts.isEmpty()) {
			int start = hiddenStarts.pop();
			if (start < output.length()) {
				output.delete(start, output.length());
			}
		}
	}
}
