// Stand-in for the phone's credential service (android.credentials.CredentialManager, behind
// androidx.credentials' CredentialManager), which Robolectric's SDK 35 has but never answers, so a
// sign-out (cloud/CloudAuth.signOut) would wait for ever. It answers the one call the app makes here,
// clearing the sign-in state, at once, as a phone with nothing stored does. Used only under
// Robolectric (src/test/resources/robolectric.properties).
package stubs

import android.credentials.ClearCredentialStateException
import android.credentials.ClearCredentialStateRequest
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = android.credentials.CredentialManager::class, minSdk = 34)
class ShadowCredentialManager {
    /**
     * This call always succeeds at once and ignores the request and the cancellation signal.
     */
    @Implementation
    protected fun clearCredentialState(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<Void?, ClearCredentialStateException>,
    ) = executor.execute { callback.onResult(null) }
}
