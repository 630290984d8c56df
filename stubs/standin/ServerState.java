package standin;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Part of the app-server stand-in (see AppServer): what the server knows, in memory. Accounts
 * with their terminal and session key, merchants and their offers, the menus it serves.
 */
public class ServerState {

    public static class Account {
        public String email;
        public String name;
        public String passwordMd5;
        public String phone = "";
        public String phoneCc = "34";
        public String terminalId;
        public String sessionKey;
        public String pinKey;
        /** Bank cards enrolled through the bank's form (CardEndpoints), oldest first. */
        public final List<Card> cards = new ArrayList<Card>();
        /** Ids of the offers the user marked as favourite (MerchantEndpoints). */
        public final Set<Long> favourites = new LinkedHashSet<Long>();
        /** Pushes for the account's device ("datos" payloads), oldest first, for the host to deliver. */
        public final List<JsonObject> pushes = new ArrayList<JsonObject>();
        /** The user's mPIN and fingerprint key, as the second payment signature uses them (PaymentEndpoints). */
        public String mpin;
        public String fingerprintPin;
        /** Terminals (napkin holders, holograms) linked to the account (PaymentEndpoints). */
        public final Set<String> linkedTerminals = new LinkedHashSet<String>();
    }

    /**
     * A payment or pairing request of a merchant's terminal to one account (PaymentEndpoints):
     * status "P" pending, "OK" paid/paired with card, "KO" cancelled.
     */
    public static class Operation {
        public String id;
        public String email;
        public String merchant;
        public String amount;
        public String currency = "EUR";
        public String type = "Compra";
        public String date;
        public String notes = "";
        public String code = "111";
        public String tpvId;
        public String status = "P";
        public String card;
        /** The taxi ride the operation pays for, if any: its receipt asks for a rating. */
        public TaxiRide ride;
    }

    /** A taxi ride paid in the app (PaymentEndpoints): the driver, and the rating the user gave. */
    public static class TaxiRide {
        public int id;
        public String email;
        public String driver;
        public String plate;
        public String licence;
        public String car;
        public int rating = -1;
        public String opinion;
    }

    /** A bank card of an account: id, alias, number and expiry (two-digit month and year). */
    public static class Card {
        public String id;
        public String alias;
        public String pan;
        public String month;
        public String year;
    }

    public static class Merchant {
        public long id;
        public String name;
        public String address;
        public String phone = "";
        public String description = "";
        public double lat;
        public double lng;
    }

    public static class Offer {
        public long id;
        public Merchant merchant;
        public String name;
        public String price;
        public String oldPrice;
        public int type;
    }

    /** A menu item of the drawer, as the app's AdminURL reads it. */
    public static class Menu {
        public String menu;
        public String url;
        public String img;
    }

    public final String apiKey;
    public final Map<String, Account> accountsByEmail = new HashMap<String, Account>();
    public final Map<String, Account> accountsByTerminal = new HashMap<String, Account>();
    public final List<Merchant> merchants = new ArrayList<Merchant>();
    public final List<Offer> offers = new ArrayList<Offer>();
    public final List<Menu> menus = new ArrayList<Menu>();
    public final List<Operation> operations = new ArrayList<Operation>();
    public final List<TaxiRide> taxiRides = new ArrayList<TaxiRide>();
    private final SecureRandom random = new SecureRandom();
    private long nextId = 1000;

    public ServerState(String apiKey) {
        this.apiKey = apiKey;
    }

    public long newId() {
        return nextId++;
    }

    /** A new account with its own terminal and session key. */
    public Account addAccount(String email, String name, String password) {
        Account a = new Account();
        a.email = email;
        a.name = name;
        a.passwordMd5 = AppServer.md5(password);
        a.terminalId = String.valueOf(10000000 + random.nextInt(89999999));
        a.sessionKey = randomHex(16);
        a.pinKey = randomHex(16);
        accountsByEmail.put(email, a);
        accountsByTerminal.put(a.terminalId, a);
        return a;
    }

    /** The account a request speaks for: its terminal and user must agree. */
    public Account session(AppServer.Call call) {
        String terminal = call.str("t") != null ? call.str("t") : call.terminal;
        Account a = terminal == null ? null : accountsByTerminal.get(terminal);
        String user = call.str("u");
        if (a == null || (user != null && !user.equals(a.email))) {
            return null;
        }
        return a;
    }

    public Merchant addMerchant(String name, String address, double lat, double lng) {
        Merchant m = new Merchant();
        m.id = newId();
        m.name = name;
        m.address = address;
        m.lat = lat;
        m.lng = lng;
        merchants.add(m);
        return m;
    }

    public Offer addOffer(Merchant m, String name, String price, String oldPrice, int type) {
        Offer o = new Offer();
        o.id = newId();
        o.merchant = m;
        o.name = name;
        o.price = price;
        o.oldPrice = oldPrice;
        o.type = type;
        offers.add(o);
        return o;
    }

    /** A merchant's terminal asks the account to pay (code "111") or to pair a card ("222"). */
    public Operation addOperation(Account a, String merchant, String amount, String code) {
        Operation o = new Operation();
        o.id = String.valueOf(newId());
        o.email = a.email;
        o.merchant = merchant;
        o.amount = amount;
        o.code = code;
        o.date = new java.text.SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new java.util.Date());
        operations.add(o);
        return o;
    }

    public Operation operation(String id) {
        for (Operation o : operations) {
            if (o.id.equals(id) || id.equals(o.tpvId)) {
                return o;
            }
        }
        return null;
    }

    public Menu addMenu(String title, String url) {
        Menu m = new Menu();
        m.menu = title;
        m.url = url;
        menus.add(m);
        return m;
    }

    String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return AppServer.hex(b);
    }

    /** Great-circle distance in metres. */
    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371000;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.asin(Math.sqrt(a));
    }
}
