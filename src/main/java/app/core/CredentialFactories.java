/*
 * Static factories that build Android credential-manager requests, responses, exceptions and
 * calling-app records, each by forwarding its arguments to one platform constructor and returning
 * the new object. No state is kept between calls, so they can be called in any order. The noOp
 * methods have empty bodies and do nothing when called.
 */
package app.core;

import android.content.pm.SigningInfo;
import android.credentials.ClearCredentialStateException;
import android.credentials.ClearCredentialStateRequest;
import android.credentials.CreateCredentialException;
import android.credentials.CreateCredentialResponse;
import android.credentials.Credential;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialResponse;
import android.os.Bundle;
import android.service.credentials.BeginCreateCredentialRequest;
import android.service.credentials.BeginGetCredentialOption;
import android.service.credentials.CallingAppInfo;

public abstract class CredentialFactories {
    public static void noOp1() {
    }

    public static void noOp2() {
    }

    public static void noOp3() {
    }

    public static void noOp4() {
    }

    public static void noOp5() {
    }

    public static void noOp6() {
    }

    public static void noOp7() {
    }

    public static void noOp8() {
    }

    public static void noOp9() {
    }

    public static void noOp10() {
    }

    /**
     * The type string comes first, then the message, matching the platform exception constructor;
     * the create and get exceptions below take the same order.
     */
    public static ClearCredentialStateException createClearCredentialStateException(String type, String message) {
        return new ClearCredentialStateException(type, message);
    }

    public static ClearCredentialStateRequest createClearCredentialStateRequest(Bundle data) {
        return new ClearCredentialStateRequest(data);
    }

    public static CreateCredentialException createCreateCredentialException(String type, String message) {
        return new CreateCredentialException(type, message);
    }

    public static CreateCredentialResponse createCreateCredentialResponse(Bundle data) {
        return new CreateCredentialResponse(data);
    }

    /**
     * Parameters are taken as bundle then type, but the platform constructor wants type then
     * bundle, so the order is swapped here; callers must not pass them in constructor order.
     */
    public static Credential createCredential(Bundle data, String type) {
        return new Credential(type, data);
    }

    public static GetCredentialException createGetCredentialException(String type, String message) {
        return new GetCredentialException(type, message);
    }

    public static GetCredentialResponse createGetCredentialResponse(Credential credential) {
        return new GetCredentialResponse(credential);
    }

    /**
     * Forwards the credential type, the query bundle and the caller's identity unchanged, in the
     * same order the platform constructor takes them.
     */
    public static BeginCreateCredentialRequest createBeginCreateCredentialRequest(String type, Bundle candidateQueryData, CallingAppInfo callingAppInfo) {
        return new BeginCreateCredentialRequest(type, candidateQueryData, callingAppInfo);
    }

    public static BeginGetCredentialOption createBeginGetCredentialOption(String id, String type, Bundle candidateQueryData) {
        return new BeginGetCredentialOption(id, type, candidateQueryData);
    }

    public static CallingAppInfo createCallingAppInfo(String packageName, SigningInfo signingInfo, String origin) {
        return new CallingAppInfo(packageName, signingInfo, origin);
    }
}
