/*
 * Declares a suspending string store in Kotlin's Java calling form: each method takes a
 * Continuation, and reads take an optional scopeId alongside the key.
 */
package financial.atomic.bridge;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Suspending key-value read/write.
 */
public interface KeyValueStore {

    @Nullable
    Object set(@NotNull String key, @Nullable String value, @NotNull Continuation<? super Unit> $completion);

    @Nullable
    Object get(@NotNull String key, @Nullable String scopeId, @NotNull Continuation<? super String> $completion);
}
