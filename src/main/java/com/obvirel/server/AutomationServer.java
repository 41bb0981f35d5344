/*
 * Serves a small web app over HTTP. Static assets are read through Functions.readFile with a
 * content type chosen from the URI, while login and mobile-info requests go to Functions handlers.
 * Request paths are normalized before lookup. The sessions list lives as long as the server and is
 * passed to the login handler.
 */
package com.obvirel.server;

import android.content.Context;

import com.obvirel.utils.Functions;

import fi.iki.elonen.NanoHTTPD;

import java.util.ArrayList;
import java.util.Map;

public class AutomationServer extends NanoHTTPD {
    private Context context;

    public AutomationServer(int port, Context context) {
        super(port);
        this.context=context;
    }

    /**
     * Shared by every request on this server instance; only Functions.logIn receives it.
     */
    ArrayList<Session> sessions=new ArrayList<Session>();
    @Override
    public Response serve(IHTTPSession session) {
        Map<String,String> headers=session.getHeaders();
        String fileName=normalizePath(session.getUri());
        if (session.getUri().equalsIgnoreCase("/")){
            fileName="index.html";
        }
        // The checks run in order using substring matches on the raw URI, and the first match
        // wins. For example, a URI containing both ".js" and "loginAction" is served as a script.
        // Anything unmatched is read as HTML.
        return session.getUri().contains(".css")?Functions.readFile(this.context,fileName,"text/css"):
                session.getUri().contains(".js")?Functions.readFile(this.context,fileName,"application/javascript"):session.getUri().contains(".jpg")||session.getUri().contains(".png")||session.getUri().contains(".gif")?Functions.readFile(this.context,fileName,"image/*"):
                        (session.getUri().contains("index.html")||session.getUri().contains("register.html")||session.getUri().contains("begin-password-reset.html"))?Functions.readFile(this.context,fileName,"text/html"):session.getUri().contains("loginAction")?Functions.logIn(context,sessions,session,headers.get("http-client-ip")): session.getUri().contains("getAllMobileInfo")?Functions.getAllMobileInfo(context,session,headers.get("http-client-ip"))
                                :Functions.readFile(this.context,fileName,"text/html");
    }

    /**
     * Drops empty and "." segments, and lets ".." remove the previous segment but never climb past
     * the root. Example: "/css/../img/./a.png" becomes "img/a.png", and "/../x" becomes "x".
     */
    private static String normalizePath(String uri) {
        ArrayList<String> parts = new ArrayList<String>();
        for (String part : uri.split("/")) {
            if (part.isEmpty() || part.equals(".")) {
                continue;
            }
            if (part.equals("..")) {
                if (!parts.isEmpty()) {
                    parts.remove(parts.size() - 1);
                }
                continue;
            }
            parts.add(part);
        }
        StringBuilder path = new StringBuilder();
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) {
                path.append('/');
            }
            path.append(parts.get(i));
        }
        return path.toString();
    }
}
