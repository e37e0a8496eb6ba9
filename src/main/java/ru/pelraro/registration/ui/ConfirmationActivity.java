/*
 * Hosts one confirmation fragment at a time in R.id.fragment_container, either the code step or
 * the question step. The launching Intent's confirmation action picks the first one, and later
 * switches replace it. Each fragment is created once, on first use, and the same instance is
 * reused on later switches.
 */
package ru.pelraro.registration.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import ru.pelraro.Authenticator.R;

public abstract class ConfirmationActivity extends
        BaseRegistrationConfirmActivity implements ConfirmSwitcherInterface {

    private Fragment mPhone;
    private Fragment mQuestion;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initFragments, because the fragment transactions target
        // its container.
        setContentView(R.layout.reg_switcher);
        initActionBar();
        initFragments();
    }

    private void initFragments(){
        if(getIntent() != null){
            String action = getIntent().getStringExtra(ConfirmationBaseFragment.KEY_CONFIRMATION_ACTION);
            // "confirmation_code_action" opens the code step; any other action value opens the
            // question step.
            if(action.equals("confirmation_code_action"))
                switchToCodeFragment();
            else
                switchToQuestionFragment();
        } else {
            switchToCodeFragment();
        }
    }

    @Override
    public void switchToCodeFragment() {
        if (mPhone == null) {
            mPhone = new ConfirmationCodeFragment();
        }
        // replace removes whatever fragment the container holds, so only one step is shown at a
        // time.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, mPhone);
        ft.commit();
    }

    @Override
    public void switchToQuestionFragment() {
        if (mQuestion == null) {
            mQuestion = new ConfirmationQuestionFragment();
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, mQuestion);
        ft.commit();
    }
}
