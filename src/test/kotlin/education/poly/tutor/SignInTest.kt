/*
 * Sign-in tests that drive the app's screens under Robolectric against the stub server, each
 * checking AuthStore.current after the step it tests. They cover the first start landing on the
 * sign-in step, a rejected email code followed by a fresh one, a phone number with its SMS code, a
 * profile refetched at the next start, a 401 that signs out, and a session kept across a restart.
 */
package education.poly.tutor

import education.poly.tutor.auth.AuthApi
import education.poly.tutor.auth.AuthStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class StartShowsSignInTest : AppTest() {
    @Test
    fun the_app_starts_on_the_sign_in_screen() {
        start().wait_for(I18n.t("send_code")).wait_for(RegionConfig.current.brand_name)
        assertNull(AuthStore.current?.user)
    }
}

class EmailSignInTest : AppTest() {
    @Test
    fun a_wrong_code_stays_and_the_right_one_signs_in() {
        // The fixed code is sent in place of the one the stub issued, so verification fails and no
        // user is stored.
        val screen = start().sign_in("ann@example.com", code = "000000")
        // The server's error is shown and the code step stays.
        screen.wait_for("Wrong or expired code").wait_for(I18n.t("verify"))
        assertNull(AuthStore.current?.user)
        screen.press(I18n.t("change_address"))
        // The stub's line count before the resend is handed to code_for, so the lookup skips the
        // lines left by the first send.
        val sent = stub.lines.size
        screen.press(I18n.t("send_code"))
        screen.wait_for(I18n.t("verification_code")).type(stub.code_for("ann@example.com", sent)!!)
        screen.press(I18n.t("verify"))
        screen.run(1000)
        assertEquals("ann@example.com", AuthStore.current?.user?.email)
        assertNull(screen.find(I18n.t("send_code")))
    }
}

class PhoneSignInTest : AppTest() {
    @Test
    fun a_phone_number_signs_in_with_its_sms_code() {
        start().sign_in("+8613800000000", phone = true)
        assertNotNull(AuthStore.current?.token)
        assertNotNull(AuthStore.current?.user)
    }
}

class ProfileRefreshTest : AppTest() {
    @Test
    fun the_profile_is_refreshed_at_login_and_a_401_signs_out() {
        val screen = start().sign_in("bo@example.com")
        val store = AuthStore.current!!
        // The server's profile changes behind the app's back; the next start picks it up.
        runBlocking { AuthApi.update_profile(mapOf("username" to "bo_two"), store.token) }
        // The profile changed only on the server, and run(1500) gives the restarted app time to
        // fetch it before the username is read.
        restart().run(1500)
        assertEquals("bo_two", AuthStore.current?.user?.username)
        // A token the server doesn't know: /api/auth/me answers 401 and the app signs out.
        AuthStore.current!!.sign_in(AuthApi.VerifyResult("not-a-token", AuthStore.current!!.user!!))
        restart().wait_for(I18n.t("send_code"))
        assertNull(AuthStore.current?.user)
        screen.run()
    }
}

class SecondStartTest : AppTest() {
    @Test
    fun a_second_start_keeps_the_session() {
        start().sign_in("cy@example.com")
        val token = AuthStore.current?.token
        assertNotNull(token)
        val again = restart()
        assertEquals(token, AuthStore.current?.token)
        assertNull(again.find(I18n.t("send_code")))
    }
}
