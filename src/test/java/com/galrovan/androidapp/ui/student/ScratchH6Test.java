package com.galrovan.androidapp.ui.student;

import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.galrovan.androidapp.R;
import com.galrovan.androidapp.TestSupport;
import com.galrovan.androidapp.app.Cache;
import com.galrovan.androidapp.ui.main.GalroVanMain;
import com.galrovan.androidapp.ui.main.fragments.MenuFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchH6Test {
	@After
	public void tearDown() { TestSupport.reset(); }

	@Test
	public void explore() throws Exception {
		GalroVanMain main = TestSupport.login("s1", "123456");
		main.onMenuSelect(new MenuFragment.FunctionInfo(6, "育儿知识"));
		TestSupport.idleFor(1500);
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f == null) continue;
			View v = f.getView();
			System.out.println("FRAG " + f.getClass().getSimpleName() + " hidden=" + f.isHidden());
			if (v != null && v.findViewById(R.id.listView) instanceof ListView) {
				ListView lv = (ListView) v.findViewById(R.id.listView);
				System.out.println("  list count=" + (lv.getAdapter() == null ? -1 : lv.getAdapter().getCount()) + " children=" + lv.getChildCount());
			}
		}
		System.out.println("knowledge cache=" + Cache.knowledgeList.size() + " story=" + Cache.storyList.size());
		System.out.println("next=" + shadowOf(main).getNextStartedActivity());
	}
}
