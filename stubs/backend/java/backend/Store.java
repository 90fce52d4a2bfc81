package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Predicate;

/**
 * The backend's state, in memory: the catalogue read at start, accounts with their wallets,
 * tokens, payments, the wallet ledger and the codes and validations handed out.
 * Every account (registered user, merchant, school, donee, biller) has an id and a wallet.
 */
final class Store {

    /** Timestamps as the app parses them: its patterns range from "yyyy-MM-dd" to "yyyy-MM-dd'T'HH:mm:ss.SSSSSS". */
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'.000000'");

    static final class Account {
        final int id;
        String username;
        /** null until a password is set: such an account cannot log in. */
        String password;
        long balance;
        /** Profile, role flags (is_customer, is_business, is_school, is_donee, ...), merchant settings, students. */
        final JSONObject info;
        final JSONArray todos = new JSONArray();
        final LocalDateTime joined = LocalDateTime.now();

        /** Accounts are production accounts unless the info says otherwise. */
        Account(int id, String username, String password, JSONObject info) throws JSONException {
            this.id = id;
            this.username = username;
            this.password = password;
            this.info = info;
            for (String flag : new String[]{"is_production", "is_semi_production"}) {
                info.put(flag, info.optBoolean(flag, true));
            }
        }

        String text(String key) {
            return Store.text(info, key);
        }

        boolean is(String flag) {
            return info.optBoolean(flag, false);
        }

        String phone() {
            return text("phone_number").isEmpty() && username != null ? username : text("phone_number");
        }

        String name() {
            String person = (text("first_name") + " " + text("last_name")).trim();
            return !text("business_name").isEmpty() ? text("business_name") : !person.isEmpty() ? person : phone();
        }
    }

    /** One movement of money: a wallet or mobile-money payment, a bill, a top-up, a remittance. */
    static final class Payment {
        /** tap2pay, scan2pay, donate, bill, topup or remittance. */
        final String channel;
        /** The payer (null when a mobile-money payer is not registered); the payee (null for a remittance). */
        final Account payer, payee;
        final long amount, charge;
        /** true: paid from the payer's wallet; false: paid from mobile money, outside this backend. */
        final boolean wallet;
        final JSONObject body;
        /** Computed details shown in the lists: bill type, token, student, balance after. */
        final JSONObject extra = new JSONObject();
        long cashBack;
        final LocalDateTime at = LocalDateTime.now();

        Payment(String channel, Account payer, Account payee, long amount, long charge, boolean wallet, JSONObject body) {
            this.channel = channel;
            this.payer = payer;
            this.payee = payee;
            this.amount = amount;
            this.charge = charge;
            this.wallet = wallet;
            this.body = body;
        }

        String partyId() {
            String sent = text(body, "partyId");
            return sent.isEmpty() && payer != null ? payer.phone() : sent;
        }

        /** The payer's side of the statement: the payee's phone, or what the payment names (a meter, a number). */
        String counterpart() {
            return payee == null || payee.phone().isEmpty() ? partyId() : payee.phone();
        }

        /** The row every payment list and payment reply is made of (each caller reads its own keys). */
        JSONObject row() throws JSONException {
            String payeeName = payee == null ? "" : payee.name();
            JSONObject row = Backend.json("ref_id", text(body, "ref_id"), "status", "success",
                    "amount", amount, "charge", charge, "cash_back", cashBack,
                    "partyId", partyId(), "payeeNote", text(body, "payeeNote"), "payerMessage", text(body, "payerMessage"),
                    "student_id", text(body, "student_id"), "model", wallet ? "Wallet" : "Mobile Money",
                    "created_by", payee == null ? "" : String.valueOf(payee.id),
                    "business_name", payeeName, "host", payeeName, "publication_date", STAMP.format(at));
            for (Iterator<String> keys = extra.keys(); keys.hasNext(); ) {
                String key = keys.next();
                row.put(key, extra.get(key));
            }
            return row;
        }
    }

    /** A line of an account's wallet statement. */
    static final class Entry {
        final Account account;
        final long value, running;
        final String phone;
        final LocalDateTime at = LocalDateTime.now();

        Entry(Account account, long value, long running, String phone) {
            this.account = account;
            this.value = value;
            this.running = running;
            this.phone = phone;
        }

        JSONObject row() throws JSONException {
            return Backend.json("value", Math.abs(value), "phone_number", phone, "mode", value < 0 ? "withdrew" : "deposited",
                    "running_balance", running, "wallet", account.name(), "created_at", STAMP.format(at));
        }
    }

    static JSONObject catalogue;
    static final Map<Integer, Account> accounts = new LinkedHashMap<>();
    static final Map<String, Account> tokens = new HashMap<>();
    static final List<Payment> payments = new ArrayList<>();
    static final List<Entry> ledger = new ArrayList<>();
    /** transactionRef -> what a validation found (kind, customer, amounts). */
    static final Map<String, JSONObject> validations = new HashMap<>();
    /** PIN reset codes and sign-up verification codes, each -> its account. */
    static final Map<String, Account> resetCodes = new HashMap<>();
    static final Map<String, Account> verifyCodes = new HashMap<>();
    private static final Random random = new SecureRandom();

    private Store() {
    }

    /** Reads the catalogue and makes an account for each catalogue account, with its opening wallet. */
    static void load(String path) throws IOException, JSONException {
        catalogue = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        accounts.clear();
        tokens.clear();
        payments.clear();
        ledger.clear();
        validations.clear();
        resetCodes.clear();
        verifyCodes.clear();
        JSONArray listed = list("accounts");
        for (int i = 0; i < listed.length(); i++) {
            JSONObject info = listed.getJSONObject(i);
            String username = text(info, "username");
            String password = text(info, "password");
            accounts.put(info.getInt("id"), new Account(info.getInt("id"), username.isEmpty() ? null : username,
                    password.isEmpty() ? null : password, info));
        }
    }

    /** A field as trimmed text, "" when absent or null. */
    static String text(JSONObject object, String key) {
        Object value = object.opt(key);
        return value == null || value == JSONObject.NULL ? "" : value.toString().trim();
    }

    static JSONArray list(String key) {
        JSONArray list = catalogue.optJSONArray(key);
        return list == null ? new JSONArray() : list;
    }

    /** The first item whose field equals the value, ignoring case; null when none does. */
    static JSONObject find(JSONArray items, String field, String value) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            if (text(items.getJSONObject(i), field).equalsIgnoreCase(value.trim())) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    /** The account an id in a path names, or 404. */
    static Account account(String id) throws JSONException {
        Account account = id != null && id.matches("\\d{1,9}") ? accounts.get(Integer.valueOf(id)) : null;
        if (account == null) {
            throw Backend.refuse(404, "detail", "Not found.");
        }
        return account;
    }

    /** The biller account the catalogue names for a kind of bill (airtime, data, tv, yaka, umeme, nwsc, topup). */
    static Account biller(String kind) throws JSONException {
        return accounts.get(catalogue.getJSONObject("billers").getInt(kind));
    }

    static boolean isBiller(Account account) throws JSONException {
        JSONObject billers = catalogue.getJSONObject("billers");
        for (Iterator<String> kinds = billers.keys(); kinds.hasNext(); ) {
            if (billers.getInt(kinds.next()) == account.id) {
                return true;
            }
        }
        return false;
    }

    static Account byUsername(String username) {
        for (Account account : accounts.values()) {
            if (username.equals(account.username)) {
                return account;
            }
        }
        return null;
    }

    /** The registered account with this phone number (any of 07..., 2567..., +2567...), or null. */
    static Account byPhone(String phone) {
        String wanted = msisdn(phone);
        for (Account account : accounts.values()) {
            if (!wanted.isEmpty() && wanted.equals(msisdn(account.phone()))) {
                return account;
            }
        }
        return null;
    }

    /** A phone number in 256... form. */
    static String msisdn(String phone) {
        String digits = phone.replaceAll("[^0-9]", "");
        return digits.startsWith("0") ? "256" + digits.substring(1) : digits;
    }

    /** A new account with the opening balance in its wallet (see catalogue "opening_balance"). */
    static Account create(String username, String password, JSONObject info) throws JSONException {
        int id = 1;
        for (int taken : accounts.keySet()) {
            id = Math.max(id, taken + 1);
        }
        Account account = new Account(id, username, password, info);
        accounts.put(id, account);
        long opening = catalogue.optLong("opening_balance", 0);
        if (opening > 0) {
            post(account, opening, "");
        }
        return account;
    }

    /** The account's token, made on first use (one token per account, as the app's server keeps it). */
    static String token(Account account) {
        for (Map.Entry<String, Account> entry : tokens.entrySet()) {
            if (entry.getValue() == account) {
                return entry.getKey();
            }
        }
        String token = String.format("%040x", new java.math.BigInteger(160, random));
        tokens.put(token, account);
        return token;
    }

    static String code(int digits) {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < digits; i++) {
            code.append(random.nextInt(10));
        }
        return code.toString();
    }

    /** Adds a signed value to an account's wallet and its statement. */
    static void post(Account account, long value, String phone) {
        account.balance += value;
        ledger.add(new Entry(account, value, account.balance, phone));
    }

    /**
     * Moves the money of a payment and records it. A wallet payment needs amount + charge in the
     * payer's wallet; a mobile-money one is refused above the catalogue's "mobile_money_limit".
     * The payee gets the amount, the payer any cash back. false: refused, nothing moved.
     */
    static boolean settle(Payment p) {
        long total = p.amount + p.charge;
        if (p.wallet) {
            if (p.payer.balance < total) {
                return false;
            }
            post(p.payer, -total, p.counterpart());
        } else if (total > catalogue.optLong("mobile_money_limit", Long.MAX_VALUE)) {
            return false;
        }
        if (p.payee != null) {
            post(p.payee, p.amount, p.partyId());
        }
        if (p.cashBack > 0) {
            post(p.payer, p.cashBack, p.counterpart());
        }
        payments.add(p);
        return true;
    }

    /** A premium merchant's fee falls on the payer unless the merchant or the wallet is marked as charged. */
    static boolean payerCharged(Account merchant) {
        return merchant.is("merchant_premium") && !merchant.is("merchant_charged") && !merchant.is("veldevik_wallet_charged");
    }

    /** The fee the payment screens show: ceil(rate * amount), computed in float as they do. */
    static long merchantCharge(Account merchant, long amount) {
        return payerCharged(merchant) ? rated(merchant.text("merchant_premium_incoming_rate"), amount, true) : 0;
    }

    /** Cash back a biller pays into the buyer's wallet, when its airtime_cashback flag is set. */
    static long cashBack(Account biller, long amount) {
        return biller.is("airtime_cashback") ? rated(biller.text("airtime_cashback_rate"), amount, false) : 0;
    }

    static long rated(String rate, long amount, boolean roundUp) {
        float product = Float.parseFloat(rate.isEmpty() ? "0" : rate) * amount;
        return (long) (roundUp ? Math.ceil(product) : Math.floor(product));
    }

    /** The rows of the matching payments, newest first. */
    static JSONArray rows(Predicate<Payment> which) throws JSONException {
        JSONArray rows = new JSONArray();
        for (int i = payments.size() - 1; i >= 0; i--) {
            if (which.test(payments.get(i))) {
                rows.put(payments.get(i).row());
            }
        }
        return rows;
    }

    /** Totals of the matching payments for today, this week (from Monday), this month and all time, under the given keys. */
    static JSONArray summary(Predicate<Payment> which, String today, String week, String month, String all) throws JSONException {
        LocalDate now = LocalDate.now();
        long[] sums = new long[4];
        for (Payment p : payments) {
            if (which.test(p)) {
                LocalDate day = p.at.toLocalDate();
                sums[0] += day.equals(now) ? p.amount : 0;
                sums[1] += day.isBefore(now.with(DayOfWeek.MONDAY)) ? 0 : p.amount;
                sums[2] += day.withDayOfMonth(1).equals(now.withDayOfMonth(1)) ? p.amount : 0;
                sums[3] += p.amount;
            }
        }
        return new JSONArray().put(Backend.json(today, sums[0], week, sums[1], month, sums[2], all, sums[3]));
    }

    /** Records what a validation found and returns its transactionRef. */
    static String validated(JSONObject found) {
        String ref = "VT" + code(12);
        validations.put(ref, found);
        return ref;
    }

    /** The validation a purchase names by transactionRef; refused when there is none of this kind. */
    static JSONObject validation(Backend.Request r, String kind) throws JSONException {
        JSONObject found = validations.get(r.text("transactionRef"));
        if (found == null || !kind.equals(text(found, "kind"))) {
            throw Backend.refuse(400, "ref_id", r.text("ref_id"), "status", "error",
                    "detail", "Unknown transactionRef: validate the customer first");
        }
        return found;
    }
}
