/*
 * Robolectric tests of the SMS sign-in in LoginActivity against the test server: a mobile number
 * is submitted, then the code the server issued for it is entered. The server's smsCode gives the
 * test that code, and a good code stores the customer on the application, which a restart must
 * still read. Refused numbers and codes must leave their server message in a snackbar and the
 * buttons usable again.
 */
package com.syvetor.store.woodrjaberjavidi

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.syvetor.store.woodrjaberjavidi.activity.LoginActivity
import com.syvetor.store.woodrjaberjavidi.activity.ProductActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmsLoginTest {

    /** The customer the server's data already knows (id 1001), typed in Persian digits. */
    private val typedMobile = "۰۹۱۲۰۰۰۰۰۰۱"
    private val mobile = "09120000001"

    private fun startLogin(): LoginActivity {
        // Starts the server before the activity, so the first request finds it listening.
        TestSupport.server
        return Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    }

    private fun submitNumber(login: Activity, number: String) {
        login.findViewById<EditText>(R.id.mobileInptET).setText(number)
        login.findViewById<Button>(R.id.submitBtn).performClick()
    }

    private fun enterCode(login: Activity, code: String) {
        login.findViewById<EditText>(R.id.codeInputET).setText(code)
        login.findViewById<Button>(R.id.verifyBtn).performClick()
    }

    @Test
    fun forcedSignInStoresCustomerAndCloses() {
        val app = RuntimeEnvironment.getApplication() as AppContainer
        // With force_login on, opening a product while signed out starts LoginActivity.
        TestSupport.setShopOptions(app, """{"force_login": true}""")
        val product = Robolectric.buildActivity(ProductActivity::class.java,
                ProductActivity.newIntent(app, 101, "t")).setup()
        val loginIntent = shadowOf(product.get()).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, loginIntent.component!!.className)

        val login = Robolectric.buildActivity(LoginActivity::class.java, loginIntent).setup().get()
        submitNumber(login, typedMobile)
        val submit = login.findViewById<Button>(R.id.submitBtn)
        // The submit button is disabled while the number's request is pending.
        assertFalse(submit.isEnabled)
        // The verify button exists only once the server has accepted the number.
        TestSupport.waitUntil { login.findViewById<View>(R.id.verifyBtn) != null }
        // The verify step is for the number as the server answered it.
        assertTrue(login.findViewById<TextView>(R.id.verifyMessageTextView).text.contains(mobile))

        // The code is read from the server under the ASCII number, the form it was issued for.
        enterCode(login, TestSupport.server.smsCode(mobile)!!)
        TestSupport.waitUntil { app.customer != null }
        assertEquals(1001, app.customer.id)
        assertEquals(mobile, app.customer.mobile)
        assertTrue(login.isFinishing)
        // A restarted app still reads the signed-in customer from storage.
        assertEquals(1001, TestSupport.restart(app).customer.id)

        // Back on the product screen, a signed-in customer is not sent to sign in again.
        product.pause().resume()
        assertNull(shadowOf(product.get()).nextStartedActivity)
    }

    @Test
    fun malformedNumberShowsServerMessageAndRestoresButton() {
        val login = startLogin()
        val submit = login.findViewById<Button>(R.id.submitBtn)
        val label = submit.text.toString()
        // A number this short is refused by the server.
        submitNumber(login, "12345")
        assertEquals("شماره موبایل معتبر نیست", TestSupport.waitForSnackbar(login))
        assertTrue(submit.isEnabled)
        // After the refusal the button is enabled again with its first label.
        assertEquals(label, submit.text.toString())
        assertNull(login.findViewById<View>(R.id.verifyBtn))
    }

    @Test
    fun wrongCodeShowsServerMessageAndStoresNoCustomer() {
        val app = RuntimeEnvironment.getApplication() as AppContainer
        val login = startLogin()
        submitNumber(login, typedMobile)
        TestSupport.waitUntil { login.findViewById<View>(R.id.verifyBtn) != null }
        // Issued codes run 1000–9999.
        enterCode(login, "0000")
        assertEquals("کد وارد شده اشتباه است", TestSupport.waitForSnackbar(login))
        assertNull(app.customer)
        assertFalse(login.isFinishing)
        // The verify button is enabled again so another code can be tried.
        assertTrue(login.findViewById<Button>(R.id.verifyBtn).isEnabled)
    }
}
