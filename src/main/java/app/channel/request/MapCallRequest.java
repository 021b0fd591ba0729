/*
 * Adapts a request decoded into a map to the Operation contract: the method name and arguments are
 * map lookups, and the operation reports into the held ResultHolder rather than replying directly.
 * After the operation has reported, the caller uses appendResult or appendError to add one entry
 * to a shared response list. In legacy mode both calls add nothing.
 */
package app.channel.request;

import androidx.annotation.NonNull;

import core.Operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Operation whose method and arguments are read from a {@code Map}. The outcome is
 * collected in a {@link ResultHolder} and appended to a response list unless
 * {@code legacy} is set.
 */
public final class MapCallRequest extends Operation {

    public final Map<String, Object> arguments;
    public final boolean legacy;
    /**
     * Filled through getResultSink while the operation runs, then read by appendResult and
     * appendError, so those must run only after the operation has reported.
     */
    public final ResultHolder outcome = new ResultHolder();

    public MapCallRequest(@NonNull Map<String, Object> rpcArguments, boolean legacyProtocol) {
        super(1);
        this.arguments = rpcArguments;
        this.legacy = legacyProtocol;
    }

    @Override
    public final Object getArgument(@NonNull String key) {
        return arguments.get(key);
    }

    @Override
    public final boolean hasTransactionId() {
        // Checks that the key is present, so a transactionId mapped to null still counts.
        return arguments.containsKey("transactionId");
    }

    @Override
    public final String getMethod() {
        return (String) arguments.get("method");
    }

    @Override
    public final boolean isLegacy() {
        return legacy;
    }

    @Override
    public final ResultSink getResultSink() {
        return outcome;
    }

    public final void appendResult(@NonNull ArrayList<Map<String, Object>> response) {
        if (!legacy) {
            Map<String, Object> resultEntry = new HashMap<>();
            resultEntry.put("result", outcome.result);
            response.add(resultEntry);
        }
    }

    public final void appendError(@NonNull ArrayList<Map<String, Object>> response) {
        if (!legacy) {
            Map<String, Object> errorEntry = new HashMap<>();
            Map<String, Object> details = new HashMap<>();
            // The entry is shaped {"error": {"code", "message", "data"}}. A code or message that
            // is not a String or null makes the cast throw ClassCastException.
            details.put("code", (String) outcome.code);
            details.put("message", (String) outcome.message);
            details.put("data", outcome.data);
            errorEntry.put("error", details);
            response.add(errorEntry);
        }
    }
}
