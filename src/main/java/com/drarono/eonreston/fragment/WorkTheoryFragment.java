/*
 * Static screen that fills two text views with resource strings passed through
 * PhoneLocationFragment.ToDBC, and shows a third string as an italic, underlined link that opens
 * in a browser.
 */
package com.drarono.eonreston.fragment;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.utils.LogCustom;

public class WorkTheoryFragment extends Fragment {
    private static final String TAG = WorkTheoryFragment.class.getSimpleName();
    TextView tv_work_theory1;
    TextView tv_work_theory2;
    TextView tv_work_theory3;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LogCustom.w(TAG, " -----onCreateView ---");
        View view = inflater.inflate(R.layout.fragment_work_theory, null);
        findView(view);
        initView();
        return view;
    }

    private void initView() {
        tv_work_theory1.setText(PhoneLocationFragment.ToDBC(getResources().getString(R.string.tv_work_theory1)));
        tv_work_theory2.setText(PhoneLocationFragment.ToDBC(getResources().getString(R.string.tv_work_theory2)));
        String url = getString(R.string.about_p1_text3);
        SpannableString span = new SpannableString(url);
        // Both spans cover the whole string. SPAN_EXCLUSIVE_INCLUSIVE extends them to text later
        // added at the end, but not at the start.
        span.setSpan(new StyleSpan(Typeface.ITALIC), 0, url.length(),
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        span.setSpan(new UnderlineSpan(), 0, url.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        tv_work_theory3.setText(span);
        tv_work_theory3.setTag("http://" + url);
        tv_work_theory3.setOnClickListener(go2WebSite);
    }

    private void findView(View view) {
        tv_work_theory1 = (TextView) view.findViewById(R.id.tv_work_theory1);
        tv_work_theory2 = (TextView) view.findViewById(R.id.tv_work_theory2);
        tv_work_theory3 = (TextView) view.findViewById(R.id.tv_work_theory3);
    }

    private View.OnClickListener go2WebSite = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            //open the url stored in the view's tag
            String url = v.getTag().toString();
            Uri uri = Uri.parse(url);
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(it);
        }
    };
}
