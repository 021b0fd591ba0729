/*
 * Keeps one operation outcome for later reading: the success value in result, or an error's code,
 * message and data. Errors take the same fixed code that ResultWrapper sends to the channel.
 */
package app.channel.request;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class ResultHolder implements ResultSink {
    public Object result;
    public Object code;
    public Object message;
    public Object data;

    @Override
    public void success(@Nullable Object data) {
        this.result = data;
    }

    @Override
    public void error(@Nullable Object data, @NonNull String message) {
        this.code = "sqlite_error";
        this.message = message;
        this.data = data;
    }
}
