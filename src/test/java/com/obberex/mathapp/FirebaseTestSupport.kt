/*
 * Helpers for reaching the Firebase substitute directly from tests. They reset it, sign up
 * accounts, wait on conditions while the main looper runs, and turn slash paths into document
 * references and snapshots.
 */
package com.obberex.mathapp

import android.os.Looper
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Vacía el sustituto de Firebase (cuentas y documentos) entre tests. */
fun resetFirebase() {
    FirebaseAuth.resetForTests()
    FirebaseFirestore.resetForTests()
}

/** Crea una cuenta en el sustituto y deja la sesión iniciada con ella; devuelve su uid. */
fun signUp(email: String): String {
    FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secreto1")
    return FirebaseAuth.getInstance().currentUser!!.uid
}

/** Espera a que se cumpla [condition], dejando correr el looper principal entre comprobaciones. */
fun waitUntil(timeoutMs: Long = 5000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Idling the main looper first lets pending callbacks and listeners run before each check.
        // Once the timeout has passed, the assertion fails the test.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        assertTrue("La condición no se cumplió a tiempo", System.currentTimeMillis() < end)
        Thread.sleep(10)
    }
}

/** Referencia a un documento del sustituto por su ruta completa ("col/doc/sub/doc"). */
fun docRef(path: String): DocumentReference {
    val s = path.split('/')
    var ref = FirebaseFirestore.getInstance().collection(s[0]).document(s[1])
    // Segments alternate between collection and document, so usuarios/u1/students/u2 becomes
    // usuarios → u1 → students → u2. The path must have an even number of segments.
    for (i in 2 until s.size step 2) ref = ref.collection(s[i]).document(s[i + 1])
    return ref
}

/** Lee un documento del sustituto (sus tareas ya vienen completas). */
fun doc(path: String): DocumentSnapshot = docRef(path).get().result
