package backend;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The caller as a business: its wallet statement, collections (lists and summary) and the
 * collection requests it makes; the caller as a payer: payment summary, scan and school payments.
 */
final class Business {

    private Business() {
    }

    static void register() {
        Backend.route("GET", "user/wallet_transactions", r -> {
            JSONArray rows = new JSONArray();
            for (int i = Store.ledger.size() - 1; i >= 0; i--) {
                if (Store.ledger.get(i).account == r.user) {
                    rows.put(Store.ledger.get(i).row());
                }
            }
            return rows;
        });
        Backend.route("GET", "collections_production/merchant_collections_summary", Business::collectionsSummary);
        Backend.route("GET", "collections_scan2pay_production/merchant_requests",
                r -> Store.rows(p -> p.payee == r.user && p.channel.equals("scan2pay")));
        Backend.route("GET", "collections_tap2pay_production/merchant_requests",
                r -> Store.rows(p -> p.payee == r.user && p.channel.equals("tap2pay")));
        Backend.route("POST", "collections_production/merchant_mobile_requests/*", r -> collect(r, Store.account(r.tail), "tap2pay"));
        Backend.route("GET", "collections_production/user_payments_summary", Business::paymentsSummary);
        Backend.route("GET", "collections_scan2pay_production/user_payments",
                r -> Store.rows(p -> p.payer == r.user && p.channel.equals("scan2pay")));
        Backend.route("GET", "collections_tap2pay_production/school_payments",
                r -> Store.rows(p -> p.payer == r.user && p.payee != null && p.payee.is("is_school")));
    }

    /** Totals of what the caller collected. */
    static Object collectionsSummary(Backend.Request r) throws JSONException {
        return Store.summary(p -> p.payee == r.user && received(p), "collect_today", "collect_weekly", "collect_monthly", "all_collections");
    }

    /** Totals of what the caller paid to merchants. */
    static Object paymentsSummary(Backend.Request r) throws JSONException {
        return Store.summary(p -> p.payer == r.user && toMerchant(p), "collect_today", "collect_weekly", "collect_monthly", "all_collections");
    }

    /** Money a business collected: merchant payments and donations. */
    static boolean received(Store.Payment p) {
        return toMerchant(p) || p.channel.equals("donate");
    }

    static boolean toMerchant(Store.Payment p) {
        return p.channel.equals("tap2pay") || p.channel.equals("scan2pay");
    }

    /**
     * A mobile-money payment to the payee from the phone partyId (mobile money itself is outside
     * this backend; above the limit it fails). The payer is the caller, unless the caller is the
     * payee collecting from a phone: then the registered owner of that phone, if any.
     */
    static Object collect(Backend.Request r, Store.Account payee, String channel) throws JSONException {
        String phone = r.required("partyId");
        Store.Account payer = r.user != payee ? r.user : Store.byPhone(phone);
        return Payments.pay(r, new Store.Payment(channel, payer, payee, r.amount("amount"), 0, false, r.body));
    }
}
