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
        /** The user's coupons (OfferEndpoints, "coupons.list"), as the server hands them out. */
        public final List<Coupon> coupons = new ArrayList<Coupon>();
        /** Operations recorded by the account's payments, newest first (OfferEndpoints, "my.operations.done"). */
        public final List<Operation> operations = new ArrayList<Operation>();
        /** Contacts the user invited ("enrollFriends"): name, email, mobile. */
        public final List<String[]> friends = new ArrayList<String[]>();
        /** Pushes for the account's device ("datos" payloads), oldest first, for the host to deliver. */
        public final List<JsonObject> pushes = new ArrayList<JsonObject>();
        /** Id of the card the user chose as default (WalletEndpoints), or null. */
        public String defaultCard;
        /** The account's audio keys (WalletEndpoints). */
        public final List<Key> keys = new ArrayList<Key>();

        public Card card(String id) {
            for (Card c : cards) {
                if (c.id.equals(id)) {
                    return c;
                }
            }
            return null;
        }
        /** The wishes the user sent from "I want" (WantEndpoints), oldest first, as the app sends them. */
        public final List<String> wishes = new ArrayList<String>();
        /** The account's chats with merchants (ChatEndpoints), oldest first. */
        public final List<Chat> chats = new ArrayList<Chat>();
        /** Account jobs (AccountEndpoints): profile, push token, mPIN, fingerprint, confirmed. */
        public String surname = "";
        public String birthDate = "";
        public String sex = "";
        /** The device's push token, as the app last sent it (PushEndpoints, AccountEndpoints). */
        public String regId;
        public String mpin;
        public boolean fingerprint;
        public boolean confirmed = true;
        /** The last mail the server sent the user (a new password). */
        public String mail;
        /** The rest of the profile (nif, direccion, ciudad, cp, pais), as the app sends it. */
        public final JsonObject profile = new JsonObject();
        /** The fingerprint key, as the second payment signature uses it (PaymentEndpoints). */
        public String fingerprintPin;
        /** Terminals (napkin holders, holograms) linked to the account (PaymentEndpoints). */
        public final Set<String> linkedTerminals = new LinkedHashSet<String>();
    }

    /**
     * A payment or pairing request of a merchant's terminal to one account (PaymentEndpoints):
     * status "P" pending, "OK" paid/paired with card, "KO" cancelled.
     */
    public static class PayOperation {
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

    /** A code sent by SMS (registration, mobile, mPIN) awaiting its confirmation. */
    public static class Pending {
        public String requestId;
        public String code;
        public Account account;
        public String phone;
        public String phoneCc;
    }

    public final Map<String, Pending> pendings = new HashMap<String, Pending>();

    /** A new pending code of six digits for the account, as the SMS would carry it. */
    public Pending addPending(Account a, String phone, String phoneCc) {
        Pending p = new Pending();
        p.requestId = randomHex(8);
        p.code = String.valueOf(100000 + random.nextInt(900000));
        p.account = a;
        p.phone = phone;
        p.phoneCc = phoneCc;
        pendings.put(p.requestId, p);
        return p;
    }

    /**
     * A user of Facebook's sign-in stand-in (FacebookEndpoints), with the access token it issued
     * for the user. Email null: the user gave Facebook none. Birthday as Graph gives it, MM/DD/YYYY.
     */
    public static class FacebookUser {
        public String id;
        public String firstName;
        public String lastName;
        public String email;
        public String birthday;
        public String gender;
        public String token;
    }

    /** Facebook's users by the access token issued for each. */
    public final Map<String, FacebookUser> facebookUsers = new HashMap<String, FacebookUser>();

    /** A new Facebook user, signed in: the stand-in issues its access token. */
    public FacebookUser addFacebookUser(String email, String firstName, String lastName, String birthday,
                                        String gender) {
        FacebookUser u = new FacebookUser();
        u.id = String.valueOf(100000000000L + newId());
        u.firstName = firstName;
        u.lastName = lastName;
        u.email = email;
        u.birthday = birthday;
        u.gender = gender;
        u.token = randomHex(24);
        facebookUsers.put(u.token, u);
        return u;
    }

    /** A chat of an account with a merchant: its id and lines, oldest first. */
    public static class Chat {
        public long id;
        public Merchant merchant;
        public final List<ChatLine> lines = new ArrayList<ChatLine>();
    }

    /** One line of a chat: whether the user wrote it, and its text. */
    public static class ChatLine {
        public boolean mine;
        public String text;
    }

    /** A page the server serves for the app's web containers: a title and its links. */
    public static class Page {
        public long id;
        public String title;
        public final List<String> links = new ArrayList<String>();
    }

    /** An audio key of an account: its name and code (the sound is made from the code). */
    public static class Key {
        public String name;
        public String code;
    }

    /**
     * A loyalty or transport card template (type 2 or 3): signed up on the web (urlAlta) or
     * added in the app, by code or from its MIFARE card, whose layout is nfcKeys (MifareReadTask).
     */
    public static class Template {
        public int id;
        public int type;
        public String name;
        public String company;
        public String urlAlta;
        public boolean addByQR = true;
        public boolean addByText = true;
        public boolean addByMifare;
        public String nfcKeys;
        /** The actions a card of this template offers (title, url, image). */
        public final List<Menu> actions = new ArrayList<Menu>();
    }

    /** A bank card of an account: id, alias, number and expiry (two-digit month and year). */
    public static class Card {
        public String id;
        public String alias;
        public String pan;
        public String month;
        public String year;
        /** 0 bank card, 1 prepaid with a balance, 2 loyalty, 3 transport (WalletEndpoints). */
        public int type;
        /** Balance in cents, of a prepaid or read transport card. */
        public long balance;
        /** The template of a loyalty or transport card, its code shown as a barcode. */
        public Template template;
        public String code;
        /** What was done with the card, newest last, as the app's OperationModel reads it. */
        public final List<JsonObject> operations = new ArrayList<JsonObject>();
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
        /** The offer's page (the app's ShowOffer), served by Endpoints at /ofertas/ver/<id>. */
        public String url;
        /** The users' rating of the offer, -1 while it has none (the app's "valoracion"). */
        public double rating = -1;
        /** The code of the offer's QR, sent from "I want" (WantEndpoints); null when it has none. */
        public String code;
    }

    /** A coupon of an offer: its expiry (yyyy-MM-dd HH:mm:ss, null when it never expires). */
    public static class Coupon {
        public Offer offer;
        public String label;
        public int type;
        public String url;
        public String expiration;
    }

    /** A prize code: whether it wins, what it says and, for a win, the coupon it gives. */
    public static class PrizeCode {
        public boolean wins;
        public String description;
        public String url;
        public Merchant merchant;
        public String title;
        public String expiration;
    }

    /** A payment recorded for an account, as the operations history shows it. */
    public static class Operation {
        public int ido;
        public String merchant;
        public String description;
        public String pan;
        public int amount;
        public String currency = "EUR";
        public String date;
        public String hour;
        public String type = "Compra";
        public String url;
    }

    /** A menu item of the drawer, as the app's AdminURL reads it. */
    public static class Menu {
        public String menu;
        public String url;
        public String img;
    }

    /** A taxi of the fleet: its driver and car, where it is, its category and features. */
    public static class Taxi {
        public int id;
        public String driver;
        public String licence;
        public String plate;
        public String brand = "";
        public String model = "";
        public String phone = "";
        public String rating = "4";
        /** 0 normal, 1 executive, 2 ecologic (the app's taxi.categoria). */
        public int category;
        public int baby;
        public int pets;
        public int adapted;
        public double lat;
        public double lng;
        /** What the driver answers to an order: 20 accepts, 21 rejects, 22 does not answer. */
        public int answer = 20;
        /** The order the taxi is serving, or null when free. */
        public TaxiOrder order;
    }

    /**
     * An order of a taxi. Its status (the app's ServiceStatus codes) moves on each status poll:
     * 10 waiting for the driver (first poll), then the driver's answer (20 accepted, 21 rejected, 22 no
     * answer); while 20 the taxi drives to the pickup point, 50 once there (on the way to the
     * destination), then 60 finished. 11: the client cancelled.
     */
    public static class TaxiOrder {
        public long id;
        public Account account;
        public Taxi taxi;
        public double lat;
        public double lng;
        public String address;
        public String observations;
        public String cardId;
        public int status = 10;
        /** Status polls so far: the driver answers from the second on. */
        public int polls;
    }

    /** A street address the geocoder knows, at a point. */
    public static class Place {
        public String address;
        public double lat;
        public double lng;
    }

    public final String apiKey;
    public final Map<String, Account> accountsByEmail = new HashMap<String, Account>();
    public final Map<String, Account> accountsByTerminal = new HashMap<String, Account>();
    public final List<Merchant> merchants = new ArrayList<Merchant>();
    public final List<Offer> offers = new ArrayList<Offer>();
    public final List<Menu> menus = new ArrayList<Menu>();
    public final List<Template> templates = new ArrayList<Template>();
    public final List<PayOperation> payOperations = new ArrayList<PayOperation>();
    public final List<TaxiRide> taxiRides = new ArrayList<TaxiRide>();
    /** Prize codes by code (CompruebaPremioActivity, "checkCode"). */
    public final Map<String, PrizeCode> prizeCodes = new HashMap<String, PrizeCode>();
    public final List<Taxi> taxis = new ArrayList<Taxi>();
    public final Map<Long, TaxiOrder> taxiOrders = new HashMap<Long, TaxiOrder>();
    public final List<Place> places = new ArrayList<Place>();
    /** Each country's default location (ISO code to latitude, longitude), as a countries API gives it. */
    public final Map<String, double[]> countries = new HashMap<String, double[]>();
    public final List<Page> pages = new ArrayList<Page>();
    private final SecureRandom random = new SecureRandom();
    private long nextId = 1000;

    public ServerState(String apiKey) {
        this.apiKey = apiKey;
        countries.put("ES", new double[] {40.0, -4.0});
        countries.put("PT", new double[] {39.5, -8.0});
        countries.put("FR", new double[] {46.0, 2.0});
        countries.put("GB", new double[] {54.0, -2.0});
        countries.put("US", new double[] {38.0, -97.0});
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
        if (a == null || (user != null && !AccountEndpoints.lower(user).equals(a.email))) {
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
        o.url = System.getProperty("pellavo.server.url") + "/ofertas/ver/" + o.id;
        offers.add(o);
        return o;
    }

    public Menu addMenu(String title, String url) {
        Menu m = new Menu();
        m.menu = title;
        m.url = url;
        menus.add(m);
        return m;
    }

    /** Records a payment of the account (amount in cents) as its newest operation, with its detail page. */
    public Operation addOperation(Account a, String merchant, String description, int amount, String date, String hour) {
        Operation o = new Operation();
        o.ido = (int) newId();
        o.merchant = merchant;
        o.description = description;
        o.pan = a.cards.isEmpty() ? "" : a.cards.get(0).pan;
        o.amount = amount;
        o.date = date;
        o.hour = hour;
        o.url = System.getProperty("pellavo.server.url") + "/operaciones/ver/" + o.ido;
        a.operations.add(0, o);
        return o;
    }

    /** A merchant's terminal asks the account to pay (code "111") or to pair a card ("222"). */
    public PayOperation addPayOperation(Account a, String merchant, String amount, String code) {
        PayOperation o = new PayOperation();
        o.id = String.valueOf(newId());
        o.email = a.email;
        o.merchant = merchant;
        o.amount = amount;
        o.code = code;
        o.date = new java.text.SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new java.util.Date());
        payOperations.add(o);
        return o;
    }

    public PayOperation payOperation(String id) {
        for (PayOperation o : payOperations) {
            if (o.id.equals(id) || id.equals(o.tpvId)) {
                return o;
            }
        }
        return null;
    }

    public Taxi addTaxi(String driver, String licence, String plate, int category, double lat, double lng) {
        Taxi t = new Taxi();
        t.id = (int) newId();
        t.driver = driver;
        t.licence = licence;
        t.plate = plate;
        t.category = category;
        t.lat = lat;
        t.lng = lng;
        taxis.add(t);
        return t;
    }

    public Place addPlace(String address, double lat, double lng) {
        Place p = new Place();
        p.address = address;
        p.lat = lat;
        p.lng = lng;
        places.add(p);
        return p;
    }

    public Chat addChat(Account a, Merchant m) {
        Chat c = new Chat();
        c.id = newId();
        c.merchant = m;
        a.chats.add(c);
        return c;
    }

    public Page addPage(String title, String... links) {
        Page p = new Page();
        p.id = newId();
        p.title = title;
        p.links.addAll(java.util.Arrays.asList(links));
        pages.add(p);
        return p;
    }

    public String randomHex(int bytes) {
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
