/*
 * Collects feedback text plus optional QQ and email fields and hands them to an external mail app
 * through a send chooser. onResume installs a custom action bar title whose back icon shares the
 * ocl listener with the submit button. onViewCreated must run first so the EditText fields exist
 * before ocl reads them. Empty feedback and a missing mail client are each reported with a toast
 * instead of sending.
 */
package com.renrono.mihuaer.personal;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.renrono.mihuaer.R;

public class FragmentFeedback extends Fragment{
    private static final String TAG = FragmentFeedback.class.getSimpleName();
    private AQuery aq;
    private AQuery aq_title;
    private View vTitleView;
    private EditText et_feedback;
    private EditText et_qq;
    private EditText et_email;


    @Override
    public void onResume() {
        super.onResume();
        // The title view is rebuilt on every resume, so its back listener is rebound here rather
        // than in onViewCreated.
        vTitleView = Config.getTitleView(getActivity(), this.getClass().getSimpleName(), 0);
        getActivity().getActionBar().setCustomView(vTitleView);

        aq_title = new AQuery(vTitleView);
        aq_title.id(R.id.iv_back).clicked(ocl);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_feedback, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        aq = new AQuery(view);
        // Kept in fields so the click handler reads the current text at submit time.
        et_feedback = aq.id(R.id.et_feedback).getEditText();
        et_qq = aq.id(R.id.et_qq).getEditText();
        et_email = aq.id(R.id.et_email).getEditText();
        aq.id(R.id.tv_submit).clicked(ocl);
    }

    /**
     * Serves both the title's back icon and the submit button by dispatching on view id; other ids
     * are ignored.
     */
    private View.OnClickListener ocl = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_back:
                    getActivity().onBackPressed();
                    break;

                case R.id.tv_submit:
                    // Only the body is required; empty QQ or email still get their labelled lines.
                    if (et_feedback.getText().length() == 0) {
                        Toast.makeText(getActivity(), R.string.toast_empty_feedback, Toast.LENGTH_SHORT).show();
                    } else {
                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.setType("message/rfc822");
                        i.putExtra(Intent.EXTRA_EMAIL, new String[]{"service@feedback.example"});
                        i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.personal_feedback_subject));
                        // Example: feedback "hi", QQ "123", email empty gives "hi\nQQ: 123\nEmail:
                        // ".
                        StringBuilder sb = new StringBuilder();
                        sb.append(et_feedback.getText().toString() + "\n");
                        sb.append("QQ: " + et_qq.getText().toString() + "\n");
                        sb.append("Email: " + et_email.getText().toString());
                        i.putExtra(Intent.EXTRA_TEXT, sb.toString());
                        try {
                            // startActivity throws ActivityNotFoundException when no app handles
                            // the intent, which the catch turns into a toast.
                            startActivity(Intent.createChooser(i, "Send mail..."));
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(getActivity(), R.string.toast_no_email_client_installed, Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    };

}
