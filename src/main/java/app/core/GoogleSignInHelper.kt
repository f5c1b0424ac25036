/*
 * Signs the user in through the Credential Manager account picker with a Sign in with Google
 * option and turns the returned credential into a SignInResult. signIn builds the request,
 * suspends in getCredential and hands the response to extractIdToken, which parses the ID token.
 * Each failure becomes SignInFailure or SignInCancelled rather than an exception, except coroutine
 * cancellation.
 */
package app.core

import android.content.Context
import android.util.Log
import kotlin.coroutines.cancellation.CancellationException
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException

object GoogleSignInHelper {

    fun extractIdToken(response: GetCredentialResponse): SignInResult {
        val credential = response.credential
        val className = credential.javaClass.name
        val isCustom = credential is CustomCredential
        Log.i("GoogleSignInHelper", "extractIdToken: got credential class=$className${if (isCustom) " type=${credential.type}" else ""}")

        // Only a CustomCredential is parsed; any other credential class falls through to the
        // failure at the end.
        if (credential is CustomCredential) {
            try {
                // createFrom reads the token and account id from the credential's data bundle; a
                // malformed bundle throws GoogleIdTokenParsingException, and other errors reach
                // the second catch with the credential type in the message.
                val googleIdTokenCredential = GoogleIdTokenCredential.createFrom(credential.data)
                return SignInSuccess(
                    idToken = googleIdTokenCredential.idToken,
                    email = googleIdTokenCredential.id
                )
            } catch (e: GoogleIdTokenParsingException) {
                return SignInFailure("Failed to parse Google ID token", e)
            } catch (e: Exception) {
                return SignInFailure("Unexpected credential type=${credential.type}: ${e.message}", e)
            }
        }

        return SignInFailure("Unexpected credential class: ${credential.javaClass.name}", null)
    }

    suspend fun signIn(context: Context): SignInResult {
        return try {
            val credentialManager = CredentialManager.create(context)

            val googleIdOption = GetSignInWithGoogleOption.Builder("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com").build()
            val request = GetCredentialRequest.Builder()
                .addCredentialOption(googleIdOption)
                .build()

            val response = credentialManager.getCredential(context, request)
            extractIdToken(response)
        } catch (e: GetCredentialCancellationException) {
            SignInCancelled
        } catch (e: NoCredentialException) {
            SignInFailure("No Google account found on this device", e)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // An exception without a message falls back to a fixed text.
            SignInFailure(e.message ?: "Google sign-in failed", e)
        }
    }
}

/** Outcome of the Google account picker. */
sealed class SignInResult
/** [email] is the picked account's id, an email address. */
data class SignInSuccess(val idToken: String, val email: String?) : SignInResult()
/**
 * cause is null only when the credential was not a CustomCredential.
 */
data class SignInFailure(val message: String, val cause: Throwable?) : SignInResult()
/** The user closed the picker. */
object SignInCancelled : SignInResult()
