/*
 * Hosts two child message lists, one for students and one for teachers, in a single container and
 * swaps between them with two tab buttons. onCreate adds both children to the child fragment
 * manager, shows the student list, hides the teacher list and records the shown child in current.
 * A button click goes through switchTo, which hides current, shows the chosen child and recolours
 * the buttons through updateBtnPanel. The host activity supplies the title and the publish-button
 * reset, so onAttach must run before onCreateView and before any click.
 */
package com.galrovan.androidapp.ui.teacher;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.mobclick.android.MobclickAgent;
import com.galrovan.androidapp.R;
import com.galrovan.androidapp.app.App;
import com.galrovan.androidapp.ui.main.GalroVanMain;

import java.lang.reflect.Field;

public class TeacherOnlineMessageFragment extends Fragment {

    private GalroVanMain context;
    private View layout = null;

    /**
     * Holds the child last shown; switchTo hides it, so it must match the visible list.
     */
    private Fragment current ;
    private TeacherOnlineMessageStudentFragment onlineMsgStudent;
    private TeacherOnlineMessageTeacherFragment onlineMsgTeacher;
    private Button btnStudentOnlineMsg,btnTeacherOnlineMsg;
    /**
     * 0 selects the student list and 1 the teacher list, the same mapping updateBtnPanel uses.
     */
    private int pageIndex = 0;
    /**
     * Read once in onCreate; the focus pair marks the selected tab and the plain pair marks the
     * other.
     */
    private int btnColor,btnColorFocus;
    private int btnTextColor,btnTextColorFocus;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onlineMsgStudent = new TeacherOnlineMessageStudentFragment();
        onlineMsgTeacher = new TeacherOnlineMessageTeacherFragment();
        // The saved children would be restored after onCreate, next to the two added here; they
        // are dropped so that the screen holds one list of each and current names the shown one.
        if (savedInstanceState != null) {
            savedInstanceState.remove("android:support:fragments");
        }

        // Both children share one container; the teacher list is added but hidden, so the student
        // list shows at start, matching current and pageIndex 0.
        FragmentTransaction t = this.getChildFragmentManager().beginTransaction();
        t.add(R.id.contactFragmentContent, onlineMsgTeacher).hide(onlineMsgTeacher);
        t.add(R.id.contactFragmentContent, onlineMsgStudent).show(onlineMsgStudent);
        t.commit();
        current = onlineMsgStudent;
        pageIndex = 0;

        btnTextColor = getActivity().getResources().getColor(R.color.black);
        btnTextColorFocus = getActivity().getResources().getColor(R.color.white);
        btnColorFocus = getActivity().getResources().getColor(R.color.tabbutton_bk_press_color);
        btnColor = getActivity().getResources().getColor(R.color.white);
        App.checkAndUpdateContact();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with no parent, so the container is not used to build the root view's layout
        // params.
        layout = inflater.inflate(R.layout.teacher_online_message_fragment, null);

        initView(layout);
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must be a GalroVanMain, or this cast throws.
        context = (GalroVanMain) activity;

        // Clear the support library's cached child fragment manager so a fresh one is created
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            // If the field is missing, the stack trace is printed and attach carries on with the
            // existing manager.
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        // The analytics agent gets the host activity on both pause and resume, bracketing each
        // visible period of this screen.
        MobclickAgent.onPause(context);
        super.onPause();
    }

    @Override
    public void onResume() {
        MobclickAgent.onResume(context);
        super.onResume();
    }

    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnStudentOnlineMsg:
                    pageIndex = 0;
                    switchTo(onlineMsgStudent, pageIndex);
                    break;
                case R.id.btnTeacherOnlineMsg:
                    pageIndex = 1;
                    switchTo(onlineMsgTeacher, pageIndex);
                    break;
            }
        }
    };


    /**
     * The publish button is reset on every tap; if the target is already shown, no transaction is
     * committed but the buttons are still recoloured. Example: tapping the student tab while the
     * student list shows leaves both children as they are and re-applies focus 0.
     */
    private void switchTo(Fragment toFragment, int focus) {
        context.resetPublishBtn();
        FragmentTransaction t = this.getChildFragmentManager().beginTransaction();
        if (current != toFragment) {
            t.hide(current).show(toFragment).commit();
            current = toFragment;
        }
        updateBtnPanel(focus);
    }

    private void initView(View view) {
        context.setTitleText("留言列表");
        btnStudentOnlineMsg = (Button)view.findViewById(R.id.btnStudentOnlineMsg);
        btnTeacherOnlineMsg = (Button)view.findViewById(R.id.btnTeacherOnlineMsg);
        btnStudentOnlineMsg.setOnClickListener(listener);
        btnTeacherOnlineMsg.setOnClickListener(listener);
    }

    /**
     * A focus other than 0 or 1 leaves both buttons unchanged.
     */
    private void updateBtnPanel(int focus) {
        switch(focus) {
            case 0:
                btnStudentOnlineMsg.setBackgroundColor(btnColorFocus);
                btnStudentOnlineMsg.setTextColor(btnTextColorFocus);
                btnTeacherOnlineMsg.setBackgroundColor(btnColor);
                btnTeacherOnlineMsg.setTextColor(btnTextColor);
                break;
            case 1:
                btnStudentOnlineMsg.setBackgroundColor(btnColor);
                btnStudentOnlineMsg.setTextColor(btnTextColor);
                btnTeacherOnlineMsg.setBackgroundColor(btnColorFocus);
                btnTeacherOnlineMsg.setTextColor(btnTextColorFocus);
                break;
        }
    }
}
