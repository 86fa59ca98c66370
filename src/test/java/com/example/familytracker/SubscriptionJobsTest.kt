/*
 * Tests the view model's subscription jobs against the backend: access restriction by subscription
 * state, promo-code redemption, the developer test subscription and registering a Google Play
 * purchase. Each test seeds or reads the subscriptions and promo_codes tables directly through
 * sql, starts a job on a view model from signedIn or started, and then uses await on the state
 * that job changes before asserting on that state and on the stored rows.
 */
package com.example.familytracker

import com.android.billingclient.api.Purchase
import com.example.familytracker.Backend.await
import com.example.familytracker.Backend.started
import com.example.familytracker.Backend.signedIn
import com.example.familytracker.Backend.sql
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SubscriptionJobsTest {
    @After fun tearDown() = Backend.clearSession()

    @Before fun setUp() = Backend.reset()

    /**
     * end_date is now plus daysLeft days, so a negative daysLeft seeds a subscription that has
     * already ended; for example, -1 ended a day ago.
     */
    private fun subscription(userId: Int, status: String, daysLeft: Int) =
        sql("INSERT INTO subscriptions (user_id, status, plan_type, start_date, end_date) VALUES (?, ?, 'monthly', now(), now() + ? * interval '1 day')", userId, status, daysLeft)

    /** The subscription rows, with the days from now to their end. */
    private fun subscriptions() = sql("SELECT *, round(extract(epoch FROM end_date - now()) / 86400) AS days FROM subscriptions ORDER BY id")

    @Test fun accessAfterTheFirstDayNeedsACurrentSubscription() {
        // This account gets an explicit createdAt, unlike the second one below, and it starts out
        // restricted before it has any subscription.
        val (old, vm) = signedIn("Ana", "ana@example.com", createdAt = "2026-01-01 00:00:00+00")
        await { vm.isGroupAccessRestricted.value }
        subscription(old, "trialing", 9)
        vm.checkSubscriptionStatus(old)
        await { vm.subscriptionActive.value }
        assertFalse(vm.isGroupAccessRestricted.value)
        assertEquals("trialing", vm.subscriptionRecord.value?.status)

        // An "active" row that ended a day ago and a "canceled" row with 9 days left must both
        // fail to count, so neither status nor end date alone makes a subscription current.
        sql("DELETE FROM subscriptions")
        subscription(old, "active", -1)
        subscription(old, "canceled", 9)
        vm.checkSubscriptionStatus(old)
        await { !vm.subscriptionActive.value }
        assertTrue(vm.isGroupAccessRestricted.value)

        // The second account keeps the default createdAt, and a "testing" row counts as current
        // for it.
        val (new, newVm) = signedIn("Bea", "bea@example.com")
        subscription(new, "testing", 9)
        newVm.checkSubscriptionStatus(new)
        await { newVm.subscriptionActive.value }
        sql("DELETE FROM subscriptions")
        newVm.checkSubscriptionStatus(new)
        await { !newVm.subscriptionActive.value }
        // With no current subscription, this account is still not restricted, unlike the first
        // one.
        assertFalse(newVm.isGroupAccessRestricted.value)
    }

    @Test fun redeemPromoCodeRefusesBadCodesAndGivesThePlanOfAGoodOne() {
        val out = started()
        // A view model with no signed-in user refuses the code and sets its message at once, with
        // no await.
        out.redeemPromoCode("MES1") {}
        assertEquals("Debes iniciar sesión primero.", out.uiMessage.value)

        val (id, vm) = signedIn("Ana", "ana@example.com")
        // A code of only spaces is refused before any lookup.
        vm.redeemPromoCode("  ") {}
        assertEquals("Por favor ingresa un código.", vm.uiMessage.value)
        sql("INSERT INTO promo_codes (code, duration_days, plan_type, is_used) VALUES " +
            "('MES1', 30, 'monthly', false), ('USADO', 30, 'monthly', true), ('ANIO1', 365, 'yearly', false)")
        var redeemed = 0
        // "usado" matches the used 'USADO' row only if input is upper-cased, so both an unknown
        // code and a used one give the same refusal. The callback must not run, and redeemed stays
        // 0.
        for (code in listOf("NADA", "usado")) {
            vm.clearMessage()
            vm.redeemPromoCode(code) { redeemed++ }
            await { vm.uiMessage.value != null }
            assertEquals("Código inválido o ya utilizado.", vm.uiMessage.value)
        }

        // Spaces and lower case are accepted: " mes1 " redeems 'MES1'.
        vm.redeemPromoCode(" mes1 ") { redeemed++ }
        await { redeemed == 1 && vm.subscriptionActive.value }
        assertEquals("Código redimido: Plan Mensual", vm.uiMessage.value)
        val promo = sql("SELECT * FROM promo_codes WHERE code = 'MES1'").single()
        assertEquals(listOf(true, id), listOf(promo["is_used"], promo["used_by_user_id"]))
        assertTrue(promo["used_at"] != null)
        val monthly = subscriptions().single()
        assertEquals(listOf("active", "monthly", 30.0), listOf(monthly["status"], monthly["plan_type"], (monthly["days"] as Number).toDouble()))

        vm.redeemPromoCode("ANIO1") { redeemed++ }
        await { redeemed == 2 }
        assertEquals("Código redimido: Plan Anual", vm.uiMessage.value)
        val yearly = subscriptions().single()
        // The second code rewrites the same row (same id) and gives 365 days from now, not 365
        // added to the 30 left.
        assertEquals(listOf(monthly["id"], "yearly", 365.0), listOf(yearly["id"], yearly["plan_type"], (yearly["days"] as Number).toDouble()))
    }

    @Test fun developerTestSubscriptionIsAYearOfTesting() {
        val out = started()
        out.activateDeveloperTestSubscription()
        assertEquals("Debes iniciar sesión primero.", out.uiMessage.value)

        val (id, vm) = signedIn("Ana", "ana@example.com")
        // Activating twice must still leave a single row (checked below).
        repeat(2) {
            vm.clearMessage()
            vm.activateDeveloperTestSubscription()
            await { vm.uiMessage.value != null && vm.subscriptionActive.value }
            assertEquals("Suscripción de prueba activada con éxito (1 año).", vm.uiMessage.value)
        }
        val row = subscriptions().single()
        assertEquals(listOf("testing", "free_tier", 365.0), listOf(row["status"], row["plan_type"], (row["days"] as Number).toDouble()))
        // The token is built from the user id followed by more text.
        assertTrue((row["google_purchase_token"] as String).startsWith("mock_token_${id}_"))
    }

    @Test fun aGooglePlayPurchaseBecomesTheSubscription() {
        val purchase = Purchase("""{"orderId":"GPA.1234-5678","packageName":"com.example.familytracker","productIds":["plan_anual"],
            "purchaseTime":1765800000000,"purchaseState":0,"purchaseToken":"token-abc","acknowledged":false}""", "firma")
        // This call has no signed-in user; the single() below proves that it stored no row.
        started().registerGooglePlaySubscription(purchase, "yearly")

        val (id, vm) = signedIn("Ana", "ana@example.com")
        vm.registerGooglePlaySubscription(purchase, "yearly")
        await { vm.subscriptionActive.value }
        assertEquals("Suscripción adquirida con éxito.", vm.uiMessage.value)
        val row = sql("SELECT *, extract(epoch FROM start_date) AS start FROM subscriptions").single()
        assertEquals(listOf(id, "active", "yearly", "token-abc", "GPA.1234-5678"),
            listOf(row["user_id"], row["status"], row["plan_type"], row["google_purchase_token"], row["google_order_id"]))
        // start_date comes from purchaseTime: 1765800000000 ms is 1765800000 s, and it must match
        // exactly.
        assertEquals(1765800000.0, (row["start"] as Number).toDouble(), 0.0)
    }
}
