// Stand-in for Firebase Authentication (not served by the registries here): email/password
// accounts kept in memory for the life of the process. Sign-up fails for an email already taken,
// sign-in and re-authentication check the password, failures are failed Tasks (the real
// play-services-tasks) carrying a message. Only the members the app calls, plus resetForTests().
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import java.util.UUID

/** Failure of an authentication call; only its message is read by the app. */
class FirebaseAuthException(message: String) : FirebaseException(message)

/** Result of a successful sign-in or sign-up. */
class AuthResult internal constructor()

/** Proof of identity passed to [FirebaseUser.reauthenticate]. */
abstract class AuthCredential internal constructor()

internal class EmailPasswordCredential(val email: String, val password: String) : AuthCredential()

object EmailAuthProvider {
    @JvmStatic
    fun getCredential(email: String, password: String): AuthCredential = EmailPasswordCredential(email, password)
}

class FirebaseUser internal constructor(private val auth: FirebaseAuth, val uid: String, val email: String?) {

    /** Succeeds when the credential names this user's email and its current password. */
    fun reauthenticate(credential: AuthCredential): Task<Void> {
        val c = credential as? EmailPasswordCredential
            ?: return auth.fail(FirebaseAuthException("Unsupported credential."))
        val account = synchronized(auth.lock) { auth.accounts[auth.normalize(c.email)] }
        return when {
            account == null || account.uid != uid ->
                auth.fail(FirebaseAuthException("The credential does not belong to the signed-in user."))
            account.password != c.password ->
                auth.fail(FirebaseAuthException("The password is wrong for this account."))
            else -> Tasks.forResult<Void>(null)
        }
    }

    /**
     * Firebase can refuse this with FirebaseAuthRecentLoginRequiredException when the last sign-in
     * is not recent, but this stub changes the password regardless of when the user signed in.
     */
    fun updatePassword(password: String): Task<Void> {
        auth.weakPasswordError(password)?.let { return auth.fail(it) }
        synchronized(auth.lock) {
            val account = auth.accounts.values.firstOrNull { it.uid == uid }
                ?: return auth.fail(FirebaseAuthException("This user account no longer exists."))
            account.password = password
        }
        return Tasks.forResult<Void>(null)
    }
}

class FirebaseAuth private constructor() {

    internal class Account(val uid: String, val email: String, var password: String)

    internal val lock = Any()
    /** Accounts by normalized email. */
    internal val accounts = LinkedHashMap<String, Account>()
    @Volatile private var signedIn: FirebaseUser? = null

    val currentUser: FirebaseUser?
        get() = signedIn

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val key = normalize(email)
        // An empty email or password gives a failed Task here, whereas Firebase's
        // createUserWithEmailAndPassword and signInWithEmailAndPassword throw
        // IllegalArgumentException at the call.
        if (key.isEmpty() || password.isEmpty()) return fail(FirebaseAuthException("Email and password must not be empty."))
        weakPasswordError(password)?.let { return fail(it) }
        synchronized(lock) {
            if (accounts.containsKey(key)) {
                return fail(FirebaseAuthException("The email address is already in use by another account."))
            }
            val account = Account(UUID.randomUUID().toString().replace("-", "").take(28), key, password)
            accounts[key] = account
            signedIn = FirebaseUser(this, account.uid, account.email)
        }
        return Tasks.forResult(AuthResult())
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val key = normalize(email)
        if (key.isEmpty() || password.isEmpty()) return fail(FirebaseAuthException("Email and password must not be empty."))
        synchronized(lock) {
            val account = accounts[key]
                ?: return fail(FirebaseAuthException("There is no user record for this email address."))
            if (account.password != password) {
                return fail(FirebaseAuthException("The password is wrong for this account."))
            }
            signedIn = FirebaseUser(this, account.uid, account.email)
        }
        return Tasks.forResult(AuthResult())
    }

    fun signOut() {
        signedIn = null
    }

    internal fun normalize(email: String): String = email.trim().lowercase()

    /** The sign-in service refuses passwords shorter than six characters. */
    internal fun weakPasswordError(password: String): FirebaseAuthException? =
        if (password.length < 6) FirebaseAuthException("The password is too weak: it needs at least 6 characters.") else null

    /**
     * Every failure in this stub carries a plain FirebaseAuthException, where Firebase uses
     * subclasses such as FirebaseAuthUserCollisionException,
     * FirebaseAuthInvalidCredentialsException, FirebaseAuthInvalidUserException and
     * FirebaseAuthWeakPasswordException.
     */
    internal fun <T> fail(e: Exception): Task<T> = Tasks.forException(e)

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance

        /** For tests: forgets every account and signs out. */
        @JvmStatic
        fun resetForTests() {
            synchronized(instance.lock) {
                instance.accounts.clear()
                instance.signedIn = null
            }
        }
    }
}
