/*
 * Turns a configured list of call entries in a JSON object into CallSpec objects, each holding its
 * text, a CallKind and the arguments found between its outermost parentheses. parseList splits the
 * configured string, keeps only entries whose kind is not NONE, and fills their args through
 * parseArgs. applyConfig takes a parsed spec with exactly three arguments and, when the first
 * matches a decoded name, starts a SessionManager session with the other two.
 */
package app.parser;

import android.text.TextUtils;

import analytics.tracker.UtdidManager;
import app.identity.SessionManager;
import util.text.StringDecoder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CallSpec {
    /**
     * Stays null when the spec is built with the one-argument constructor.
     */
    private CallKind kind;
    private String name;

    /**
     * call args array, parsed from the text between the parentheses of the call
     */
    private String[] args;

    public CallSpec(String str) {
        name = str;
    }

    public CallSpec(String str, CallKind k) {
        name = str;
        kind = k;
    }

    public static List<CallSpec> parseList(JSONObject cfg) {
        List<CallSpec> callList = new ArrayList<>();
        if (cfg == null) {
            return callList;
        }

        // A missing field yields "", which splitItems turns into null, so an empty list is
        // returned.
        String[] callsArray = splitItems(cfg.optString(StringDecoder.decode(""), ""));
        if (callsArray == null) {
            return callList;
        }
        for (int i = 0; i < callsArray.length; ++i) {
            CallKind k = CallKind.parse(callsArray[i]);
            if (k != CallKind.NONE) {
                CallSpec call = new CallSpec(callsArray[i], k);
                // Args are null when the entry has no usable pair of parentheses.
                call.args = parseArgs(callsArray[i]);
                callList.add(call);
            }
        }

        return callList;
    }

    private static String[] parseArgs(String s) {
        List<String> args = new ArrayList<>();
        // Taking the first '(' and the last ')' keeps nested parentheses inside the argument text;
        // "f(a,(b))" gives "a,(b)".
        int st = s.indexOf('(');
        int ed = s.lastIndexOf(')');
        // "()" passes this check because ed is st+1; its empty inner text then splits to one ""
        // argument.
        if (st == -1 || ed == -1 || ed <= st) {
            return null;
        }

        String[] argArray = s.substring(st + 1, ed)
            .split(StringDecoder.decode(""), -1);
        for (String arg : argArray) {
            arg = arg.trim();
            arg = arg.replaceAll(StringDecoder.decode(""), "");
            arg = arg.replaceAll(StringDecoder.decode(""), "");
            args.add(arg);
        }

        return args.toArray(new String[0]);
    }

    public static void applyConfig(CallSpec configSpec) {
        String[] newArgs = configSpec.getArgs();
        // Any spec that does not carry exactly three arguments is ignored.
        if (newArgs == null || newArgs.length != 3) {
            return;
        }

        if (TextUtils.equals(StringDecoder.decode(""), newArgs[0])) {
            SessionManager sessionManager = SessionManager.getInstance(UtdidManager.getInstance().getContext());
            // Both the id and the token must be non-empty before a session is started.
            if (!TextUtils.isEmpty(newArgs[1]) && !TextUtils.isEmpty(newArgs[2])) {
                sessionManager.start(newArgs[1], newArgs[2]);
            }
        }
    }

    private static String[] splitItems(String str) {
        if (!TextUtils.isEmpty(str)) {
            // Split without a limit drops trailing empty items, unlike parseArgs.
            return str.split(StringDecoder.decode(""));
        }
        return null;
    }

    public CallKind getKind() {
        return kind;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the internal array itself, or null when no arguments were parsed.
     */
    public String[] getArgs() {
        return args;
    }
}
