package com.quadelin.plugins;

import com.quadelin.shiji.AppStart;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.NativeToJsMessageQueue;

/**
 * The web page's side of the Cordova bridge, for tests: calls a plugin through the view's
 * PluginManager.exec as cordova.js does and reads back what the plugins send to the page.
 */
public final class Page {
    private final CordovaWebView view;
    private final NativeToJsMessageQueue queue;
    private final Map<String, String> answers = new LinkedHashMap<>();
    /** JavaScript the app sent to the page (e.g. fired document events), in order. */
    public final List<String> js = new ArrayList<>();
    private int calls;

    public Page(CordovaWebView view) {
        this.view = view;
        try {
            Field f = CordovaWebViewImpl.class.getDeclaredField("nativeToJsMessageQueue");
            f.setAccessible(true);
            queue = (NativeToJsMessageQueue) f.get(view);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // cordova.js's start: bridge mode 0 (the page polls for its messages)
        queue.setBridgeMode(0);
    }

    /** PluginManager.exec(service, action, callbackId, args) as the bridge calls it; returns the callback id. */
    public String exec(String service, String action, String argsJson) {
        String id = service + (++calls);
        view.getPluginManager().exec(service, action, id, argsJson);
        return id;
    }

    /** SharePlugin's obtainData with {name: sub, ...fields} (fields: a JSON object's inside). */
    public String obtain(String sub, String fields) {
        return exec("SharePlugin", "obtainData", "[{\"name\":\"" + sub + "\"" + (fields.isEmpty() ? "" : "," + fields) + "}]");
    }

    /** Runs the app until the call's answer came; returns it: the string or JSON sent, "error:..." for an error. */
    public String answer(String id) {
        AppStart.runUntil(() -> {
            read();
            return answers.containsKey(id);
        }, 10000);
        return answers.get(id);
    }

    /** Reads what waits for the page: "<length> <message>" each (see NativeToJsMessageQueue). */
    public void read() {
        String packed;
        while ((packed = queue.popAndEncode(false)) != null) {
            int at = 0;
            while (at < packed.length()) {
                int space = packed.indexOf(' ', at);
                int end = space + 1 + Integer.parseInt(packed.substring(at, space));
                String m = packed.substring(space + 1, end);
                at = end;
                if (m.charAt(0) == 'J') {
                    js.add(m.substring(1));
                    continue;
                }
                // <S|F><keepCallback><status> <callbackId> <payload>
                int idStart = m.indexOf(' ') + 1;
                int idEnd = m.indexOf(' ', idStart);
                String payload = m.substring(idEnd + 1);
                if (payload.startsWith("s")) {
                    payload = payload.substring(1);
                }
                answers.put(m.substring(idStart, idEnd), (m.charAt(0) == 'S' ? "" : "error:") + payload);
            }
        }
    }
}
