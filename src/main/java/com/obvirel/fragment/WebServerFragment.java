/*
 * Displays the device's Wi-Fi address as an underlined http link on port 8080, along with fixed
 * login labels for the web page.
 */
package com.obvirel.fragment;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.text.Html;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvirel.R;

public class WebServerFragment extends Fragment {


    public static final String HTTP = "<u>http://";
    public static final String PORT = ":8080</u>";
    private TextView ip_tv, emailTv, passwordTv;
    private String ip;

    public WebServerFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_web_server, container, false);
        ip_tv = (TextView) view.findViewById(R.id.ip_tv);
        emailTv = (TextView) view.findViewById(R.id.email);
        passwordTv = (TextView) view.findViewById(R.id.password);
        // These labels are fixed strings shown to the user; they are not read from any setting.
        emailTv.setText("Email: Super@admin.com");
        passwordTv.setText("Password: 123");
        // Html.fromHtml turns the <u> tags carried in HTTP and PORT into underlining around the
        // assembled address.
        ip_tv.setText(Html.fromHtml(HTTP + getIp(getActivity()) + PORT));
        return view;
    }

    private String getIp(Activity activity) {

        try {
            WifiManager wm = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // formatIpAddress turns the integer address from WifiInfo into dotted-quad text. If
            // anything throws, ip keeps its earlier value, which starts as null.
            ip = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
        } catch (Exception ignored) {
        }
        return ip;
    }

}
