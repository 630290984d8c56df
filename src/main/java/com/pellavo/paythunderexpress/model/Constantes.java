/*
 * Holds the app-wide constants: ciphered server addresses, action codes, JSON and Intent keys,
 * shared-preference keys, status codes and timing values. Other classes read them directly as
 * public static fields. The only computed fields are the controller endpoints. Each is built at
 * class initialization by passing URL_BASE through CipherUtil.decipher and appending a fixed path,
 * so the first use of any member of this class runs those calls. Most other fields are
 * compile-time constants copied into the classes that read them, so changing one here only takes
 * effect once those callers are recompiled. Several keys share the same string value, which
 * matters when they end up in one map, bundle or preference file.
 */
package com.pellavo.paythunderexpress.model;

import com.pellavo.paythunderexpress.util.CipherUtil;

/**
 * Has no instance fields. Every member is static and is read as Constantes.NAME, so no instance is
 * ever needed.
 */
public class Constantes{


    //Constantes del sistema
    public static final String OS="ANDROID";

    //URLs del servidor cifradas
    public static final String URL_BASE = "6b6f0d10d20089c9820b9d5bca0151abe2c88e8340795cf7321f1937266185f8696aa021b7e09f6a2a35b8729e50b5d2";
    /**
     * Ciphered in the same hex form as URL_BASE, but this class never deciphers it. Readers must
     * pass it through CipherUtil.decipher themselves before using it as an address.
     */
    public static final String URL_BASE_OFFER_ULTRASOUND = "c5f599ed51dd2c57c7ecd1cdc1b11307b70df65d15c68984decf882ce5f515d05210a3d512c060caee3aa82903fd00254bd5d1b7df5e01b13840824269b6950d";
    /**
     * Holds exactly the same hex text as URL_BASE, yet nothing here reads this field. Only
     * URL_BASE decides where the controller endpoints below point.
     */
    public static final String URL_SERVIDOR_PRODUCCION = "6b6f0d10d20089c9820b9d5bca0151abe2c88e8340795cf7321f1937266185f8696aa021b7e09f6a2a35b8729e50b5d2";
    /**
     * These server entries, like the test one further down, exist only in ciphered form and
     * nothing in this class reads them. None of them feeds the endpoint fields below, which all
     * come from URL_BASE alone.
     */
    public static final String URL_SERVIDOR_DESARROLLO_SERGIO = "cb11e18b38a01f0aa57d35e2bf16afb57ce9357729f830f1724fdc272411d81c85a910fe692ce129e3cea450853b9f71";
    public static final String URL_SERVIDOR_DESARROLLO_JJ = "f8b32dbb47e4f1f49c76a8642cecaad09fe6d187b1f9f928ae030ede549c9c20147df7ccfe3e564c29a504f44df3b0da";
    public static final String URL_SERVIDOR_DESARROLLO_JI = "cb11e18b38a01f0aa57d35e2bf16afb5a84e357370d93f860edf392d6521147c57d8dea6fde0354529c170291951aed6";
    public static final String URL_SERVIDOR_ABDUL = "cb11e18b38a01f0aa57d35e2bf16afb5869b1124c6d99a3803d2253e0aaa0743d1d159325ae7e7963595b93e35587e13";
    public static final String URL_SERVIDOR_ABDUL_REF_WUL4_COM = "6f6f3e923eb77efb576347a8344e50d2cc9c1e4b390fcdfc6bbdadb21f36d7e0";

    public static final String URL_SERVIDOR_TEST = "3c461136eab5a796c00c7875ade21363591f94d86d34587946083d078f8d20c58dd7b53a2a9fce3b77010408f5aeb9ad";

    /**
     * Decipher runs once per derived field during class initialization, so these ten lines plus
     * CHATS_LIST_URL make eleven calls on the same input. If decipher throws, initialization fails
     * with ExceptionInInitializerError, and any later use of a Constantes member gets
     * NoClassDefFoundError. Example: if URL_BASE deciphers to a base B, this field is B +
     * "/hologram". No separator is added, so a B ending in "/" would give "//hologram".
     */
    public static final String URL_HOLOGRAM_CONTROLLER = CipherUtil.decipher(URL_BASE) + "/hologram";
    /**
     * These are not compile-time constants, because they depend on a method call. Callers read
     * them from this class at runtime, so a new URL_BASE reaches them without recompiling the
     * callers.
     */
    public static final String URL_CLIENTE_CONTROLLER = CipherUtil.decipher(URL_BASE) + "/clienteController";
    public static final String URL_TARJETAS_CONTROLLER = CipherUtil.decipher(URL_BASE) + "/tarjetasController";
    public static final String URL_KEYS_CONTROLLER = CipherUtil.decipher(URL_BASE) + "/keyController";
    public static final String URL_COMERCIO_CONTROLLER = CipherUtil.decipher(URL_BASE) + "/comercioController";
    public static final String URL_ESTABLECIMIENTOS_CONTROLLER = CipherUtil.decipher(URL_BASE) + "/establecimientos";
    public static final String URL_OFERTAS_CONTROLLER = CipherUtil.decipher(URL_BASE) + "/ofertas";
    public static final String URL_TICKET_CONTROLLER = CipherUtil.decipher(URL_BASE) + "/ticket";
    public static final String URL_CHAT_CONTROLLER = CipherUtil.decipher(URL_BASE) + "/chat";
    public static final String URL_TAXI_CONTROLLER = CipherUtil.decipher(URL_BASE) + "/taxi";

    /**
     * The bare deciphered base with no controller path appended. Anything built from it must add
     * its own leading slash, as the path constants in this class do.
     */
    public static final String CHATS_LIST_URL = CipherUtil.decipher(URL_BASE);

    /**
     * A path suffix that already carries its leading slash, ready to append to a base address.
     */
    public static final String START_ACTIVITY = "/start";

    //Ruta de los diferentes accesos que se pueden hacer a los contraladores:
    //ACTIVACION
    public static final String CODIGO_VERIFICACION = "CV";

    /**
     * What gets compared or sent is the string value, not the field name. A field can be renamed
     * freely, but changing the string changes the protocol value it stands for.
     */
    public static final String ACTION_CHANGE_PASSWORD = "changepass";

    //PIN
    public static final String ACTION_SET_PIN = "adp";

    public static final String ACTION_LOGOUT = "logout";

    public static final String ACTION_REFRESH_CARDS = "refreshcards";

    public static final String JSON_KEY_ACTION_VERIFICATION_CODE = "verificationCode";

    public static final String JSON_KEY_ACTION_VINCULAR = "vinc";

    /**
     * Keys are case-sensitive, so "confirm.Mobile" and "confirmUser.Mobile" only match when
     * spelled with that exact capital M.
     */
    public static final String JSON_KEY_ACTION_CONFIRM_DEVICE = "confirm.Mobile";
    public static final String JSON_KEY_ACTION_CONFIRM_USER_DEVICE = "confirmUser.Mobile";
    public static final String JSON_KEY_ACTION_VALIDATE_DEVICE = "val.movil";

    public static final String JSON_KEY_ACTION_PAY = "pay";


    public static final String ACTION_VALIDATE_MOBILE = "avt";

    public static final String ACTION_RECOVER_PASSWORD = "forgotpass";

    public static final String JSON_KEY_ACTION_SET_MPIN_1 = "mpin1";
    public static final String JSON_KEY_ACTION_SET_MPIN_2 = "mpin2";

    public static final String JSON_KEY_ACTION_FPIN_REGISTRATION = "fpin";
    public static final String JSON_KEY_ACTION_FPIN_UNREGISTRATION = "unregister.fpin";
    /**
     * A three-state value: NOT_AVAILABLE is -1, NOT_DEFINED is 0 and READY is 1. A test like
     * status > 0 is true only for READY, and status >= 0 excludes only NOT_AVAILABLE.
     */
    public static final int FINGERPRINT_STATUS_NOT_AVAILABLE = -1;
    public static final int FINGERPRINT_STATUS_NOT_DEFINED = 0;
    public static final int FINGERPRINT_STATUS_READY = 1;

    public static final String JSON_KEY_ACTION_RESET_MPIN = "reset.mpin";
    public static final String JSON_KEY_ACTION_RESET_FINGERPRINT = "reset.fingerprint";

    /**
     * The adjacent values 7777 and 7778 separate a wrong PIN from a locked PIN. They do not
     * overlap the 0 to 5 fingerprint outcomes that follow.
     */
    public static final int CODE_PIN_ERROR = 7777;
    public static final int CODE_PIN_LOCK = 7778;
    /**
     * Fingerprint prompt outcomes are the contiguous values 0 to 5, each used once, so they can
     * drive a switch with no overlap. CANCEL is 0, which is also the default of an unset int
     * field.
     */
    public static final int AUTHENTICATION_FINGERPRINT_STATUS_CANCEL=0;
    public static final int AUTHENTICATION_FINGERPRINT_STATUS_USE_MPIN=1;
    public static final int AUTHENTICATION_FINGERPRINT_STATUS_UNEXPECTED_ERROR=2;
    public static final int AUTHENTICATION_FINGERPRINT_STATUS_FORCE_USE_MPIN =3;
    public static final int AUTHENTICATION_FINGERPRINT_STATUS_AUTHENTICATED=4;
    public static final int AUTHENTICATION_FINGERPRINT_STATUS_ERROR=5;

    /**
     * Wire keys are shortened to one or two letters. A JSON parser matches the exact,
     * case-sensitive string, so "R" here will not find an "r" entry.
     */
    public static final String JSON_KEY_TELEFONO = "m";
    public static final String JSON_KEY_COUNTRY_CODE = "m.cc";
    public static final String JSON_KEY_USER = "u";
    public static final String JSON_KEY_RESULTADO = "R";
    public static final String JSON_KEY_REQUEST_ID = "requestID";
    public static final String JSON_KEY_UVM = "UVM";
    public static final String JSON_KEY_REGID = "regid";
    public static final String JSON_KEY_S1 = "s1";
    public static final String JSON_KEY_S2 = "s2";
    public static final String JSON_KEY_ID_TPV = "idTpv";
    public static final String JSON_KEY_SK = "sk";
    public static final String JSON_KEY_SKI = "ski";
    /**
     * "ed" is also the value of DATA_EXPIRATEDATE further down. A status message and an expiry
     * date written under these two constants into one JSON object would share a slot, and the
     * later put replaces the earlier value.
     */
    public static final String JSON_KEY_STATUS_MESSAGE = "ed";
    public static final String JSON_KEY_STATUS_CODE = "ec";
    public static final String JSON_KEY_AES_PIN_KEY = "pk";
    public static final String JSON_KEY_MERCHANT = "idc";
    /**
     * Shares "ido" with DATA_IDOPERACION below, so the same one-object rule applies to these two
     * keys.
     */
    public static final String JSON_KEY_OFFER_ID = "ido";
    /**
     * Same string as JSON_KEY_ACTION_FPIN_REGISTRATION. The value alone cannot tell whether "fpin"
     * was meant as a key or as an action.
     */
    public static final String JSON_KEY_FINGERPRINT = "fpin";
    public static final String JSON_KEY_MPIN = "pin";
    public static final String JSON_KEY_ESTABLISHMENT_ID = "ide";
    public static final String JSON_KEY_TERMINAL_ID = "t";
    public static final String JSON_KEY_IDO_DESDE = "from_ido";
    public static final String JSON_KEY_USER_ACTION = "ua";
    public static final String JSON_KEY_FECHA_ACTUAL = "d";
    public static final String JSON_KEY_OP_ID = "op.id";
    public static final String JSON_KEY_USER_FB_ID = "fbid";
    public static final String JSON_KEY_USER_FB_TK = "fbtk";
    public static final String JSON_KEY_USER_FB_IMAGE = "fbimage";
    public static final String JSON_KEY_EMAIL = "email";
    public static final String JSON_KEY_LANG = "lang";

    /**
     * Equal to DATA_NEXT_ACTION further down, so either constant reads the same "a" entry.
     */
    public static final String JSON_KEY_NEXT_ACTION = "a";
    public static final String KEY_COUPON_CODE = "c.code";

    //lista
    public static final String TABLE_NAME_NOTIFICACIONES = "NOTIFICACIONES_CLIENTE";
    public static final String TABLE_NAME_COUPONS = "coupon_cliente";
    public static final String TABLE_NAME_TICKETS = "ticket_cliente";
    public static final String TABLE_NAME_TRANSACTIONS = "TRANSACTIONS_CLIENTE";
    public static final String FECHA = "fecha";
    public static final String TARJETA = "Tarjeta";
    /**
     * TIPO_OP is "TO", while DATA_TIPOOPERACION further down is "to". String keys in maps and
     * bundles are case-sensitive, so neither reads the other's entry.
     */
    public static final String TIPO_OP = "TO";
    public static final String TIPO_OPERACION = "tipooperacion";
    /**
     * The payment type is a String. Compare it with equals against "0" or "1", never against an
     * int.
     */
    public static final String TIPO_PAGO_TARJETA = "0"; //0: tarjeta. 1: CCC
    public static final String TIPO_PAGO_CCC = "1"; //0: tarjeta. 1: CCC
    public static final String TARJETAS_WEB = "tarjetasdesdeweb";

    //CHAT
    public static final String APP_CURRENT_CHAT_USER = "current_chat_user";
    public static final String APP_CURRENT_COMPANY_NAME = "current_company_name";
    public static final String CHAT_LIST = "viewing_chats_lists";
    public static final String GCM_ACTION_MESSAGE = "chat";
    public static final String DATA_KEY_ID_CHAT = "idChat";
    public static final String DATA_KEY_ID_CHAT_WEB = "id_chat";
    /**
     * Android replaces a posted notification that has the same id, so every chat notification
     * reuses this slot. TAXI_NOTIFICATION_ID_ALERT is 1003, which keeps taxi alerts separate from
     * chat ones.
     */
    public static final int APP_CHAT_NOTIFICATION_ID = 1002;

    //Códigos de aceptación de pago/fallo
    public static final int ST_ESPERANDO_AUTORIZACION=1;
    /**
     * Status values are not in declaration order: ST_ESPERANDO_AUTORIZACION is 1 and ST_NO_CARDS
     * is 4, declared last. Each value from 1 to 8 is used exactly once, so a range test such as
     * status >= 3 mixes unrelated outcomes; test equality per constant instead.
     */
    public static final int ST_RECHAZADA_TITULAR=2;
    public static final int ST_ACEPTADA=3;
    public static final int ST_DEVUELTA=8;
    public static final int ST_ESPERANDO_CANCELADA_COMERCIO=5;
    public static final int ST_RECHAZADA_EMISOR=6;
    public static final int ST_ACEPTADA_TITULAR=7;
    public static final int ST_NO_CARDS=4;

    //Números de tarjetas
    public static final String PAN ="pan";


    /**
     * STATUS_OK is the int 0, while STATUS_MSG is a key string. 0 also equals
     * FINGERPRINT_STATUS_NOT_DEFINED and CANCEL, so compare a status only against constants from
     * its own group.
     */
    public static final int STATUS_OK = 0;
    public static final String STATUS_MSG = "status_msg";

    // Intent Extras
    public static final String RESULT = "result";
    /**
     * RESULT shares "result" with RESULT_QR, so both name the same Intent extra slot.
     */
    public static final String STATUS_CODE = "status_code";

    // Default Values
    public static String URL_DEFAULT_MERCHANT_IMAGE = "5155ec7b009cedf015a6d32add465feffd4274d7f8796d429192de479dae78f08e74cb9c0bc9a466022f78feece1c7f9847fe7369d41f561556b221692d2663d949117b85fb86e951cea14979e4d0141737f2b96e7961d7cd08b00311a60efd3";
    /**
     * Unlike the fields above, these are not final. They stay as ciphered hex and are never
     * deciphered in this class, so readers must decipher them before use. Any class may also
     * reassign them, and the new value is then seen by every later reader.
     */
    public static String URL_DEFAULT_LOCATION = "fb39aa4b2587ef0d8322e3f414eed6c4ccba509c390c69f8a3cc589d079fefe2c96c644150284dcea616df28a95d74e3";

    /**
     * Language variants come in _ES and _EN pairs, and this class leaves the choice between them
     * to its callers.
     */
    public static String URL_LINK_LEGAL_ES = "448ce12fcb3c76cad62104f8fef87a4220715d96f1a9e4140d2617b665d20b2c5b68bb6a181bbfc2c358fd6c20328ee5";
    public static String URL_LINK_LEGAL_EN = "448ce12fcb3c76cad62104f8fef87a4251bf4c1f2675026259453ed028bc66074bb3ec3e054a929e53ffb4b2805de621";
    public static String URL_LINK_FAQ_ES = "448ce12fcb3c76cad62104f8fef87a421fc3ff9a18a35d1f37eb70119f74f1a3114c5a7f66d551c3abf5df74cb7d9e2d36432df3403186c15ea3c8af4dcbacc7";
    public static String URL_LINK_FAQ_EN = "448ce12fcb3c76cad62104f8fef87a42d9feff04e40b1c8d8f66de0e1e5e8432";
    public static String URL_LINK_APP = "448ce12fcb3c76cad62104f8fef87a4294c62ea93a2897eb9d65bb978ef00f36";

    public static final String DATA_TIPOOPERACION_CHECK_COUPON ="cc";



    //PREFERENCES
    // Shared Preferences
    public static final String PREFERENCES_NAME = "preferences";
    /**
     * Keys inside the preference file named by PREFERENCES_NAME. PREF_EMAIL, JSON_KEY_EMAIL and
     * FACEBOOK_EMAIL_KEY all equal "email", but each is meant for a different store.
     */
    public static final String PREF_PASS = "password";
    public static final String PREF_USER = "usuario";
    public static final String PREF_NAME = "nombre";
    public static final String PREF_TELEFONO = "telefono";
    public static final String PREF_TELEFONO_COUNTRY_CODE = "telefono.cc";

    public static final String PREF_DEFAULT_CARD="default_card";

    public static final String PREF_APELLIDO1 = "apellido1";
    public static final String PREF_APELLIDO2 = "apellido2";
    public static final String PREF_EMAIL = "email";
    public static final String PREF_APP_VERSION = "versionapp";
    public static final String PREF_NUM_CARDS = "num_cards_received";
    public static final String PREF_NUM_KEYS = "num_keys_received";
    public static final String PREF_CODIGO_ACTIVACION="cod_act";
    public static final String PREF_VERSION = "version";
    public static final String PREF_IS_LOGIN = "IsLoggedIn";
    public static final String PREF_IS_WAITING_SMS_CODE = "IsWaitingSMSCode";
    public static final String PREF_IS_MOBILE_REGISTERED = "is_mobile_registered";

    public static final String PREF_SHOW_OFFERS_NOTIFICATIONS="show_offers_notifications";
    public static final String PREF_RECORDING_FOR_OFFERS="listening_for_offers";

    /**
     * A compile-time boolean constant. Branches on it are fixed when the callers are compiled, so
     * flipping it only takes effect in rebuilt callers.
     */
    public static final boolean SECURE = true;
    public static final String PREF_NO_MOSTRAR_DIALOGO_JUGAR = "no_mostrar_dialog_again";
    public static final String PREF_TERMS_AND_CONDITIONS = "PREF_TERMS_AND_CONDITIONS";
    /**
     * Same "sk" and "ski" strings as JSON_KEY_SK and JSON_KEY_SKI: one set names preference
     * entries, the other JSON fields.
     */
    public static final String PREF_SK = "sk";
    public static final String PREF_SKI = "ski";
    public static final String PREF_REG_ID = "registration_id";

    public static final String PREF_URL_CHAT_BOX = "PREF_URL_CHAT_BOX";

    //Estados de usuario
    public static final String PREF_STATUS = "user_status";
    /**
     * User status is kept as the strings "1", "2" and "3". Compare with equals. Text ordering
     * matches numeric ordering here only because each value is a single digit.
     */
    public static final String PREF_STATUS_USER_PREGISTERED = "1";
    public static final String PREF_STATUS_USER_CONFIRMED = "2";
    public static final String PREF_STATUS_USER_LOGGED_IN = "3";

    public static final String PREF_USER_LOGGED = "user_logged_in";

    public static final String PREF_USER_NAME = "user_name";
    public static final String PREF_IS_MESSAGE_ENROLLMENT_SHOWED = "is_message_card_enrollment_showed";
    /**
     * Milliseconds per second: a 5-second delay is 5 × 1000 = 5000.
     */
    public static final int MILISECONDS = 1000;

    public static final String PREF_CLAVE_PIN = "clave_pin";
    public static final String PREF_CLAVE_F_PIN = "clave_f_pin";

    public static final String PREF_IS_ACTIVITING_FINGERPRINT="is_activiting_fingerprint";

    public static final String PREF_SKIP_ONBOARDING_CARDS="skip_onboarding_cards";

    //Número de unidades de ofertas o establecimientos que se cargan
    public static final int OFFERS_DOWNLOAD_UNITS = 20;

    //Nombre de la base de datos y versión (servirán para las actualizaciones)
    public static final String DATABASE_NAME = "PTExpress";
    public static final int DATABASE_VERSION = 3;

    //Operaciones
    public static final int OPERATION_DISCOVERY=0;
    /**
     * Operation codes 0, 1, 2, 4, 5 and 6 are each distinct, and 3 is assigned to none of them.
     */
    public static final int OPERATION_SEND_MOBILE_DATA = 1;
    public static final int OPERATION_SEND_MESSAGE = 2;
    public static final int OPERATION_PRODUCT = 4;
    public static final int OPERATION_PROCESS_APDU_OPERATION=5;
    public static final int OPERATION_PROCESS_NTAG_OPERATION=6;

    //Minutos que se deja esperando para volver a preguntar al usuario
    public static final int MINUTES_TO_ASK_AGAIN=60;

    /**
     * Intervals in minutes. Multiplied by 60 and MILISECONDS, 30 becomes 1,800,000 ms and the
     * 1-minute offers interval becomes 60,000 ms.
     */
    public static final int MINUTES_TO_UPDATE_MENUS=30;

    public static final int MINUTES_TO_UPDATE_OFFERS=1;

    public static final int MINUTES_TO_UPDATE_ADVICES=60;

    //TAXI
    public static final String TAXI_CAT = "taxi.categoria";
    public static final String TAXI_CARACT_MASCOTAS = "taxi.carac.mascotas";
    public static final String TAXI_CARACT_ADAPTADO = "taxi.carac.adaptado";
    public static final String TAXI_CARACT_BEBE = "taxi.carac.bebe";

    //DATA TAXI
    public static final String DATA_KEY_TAXI_MARCA="taxi.marca";
    public static final String DATA_KEY_TAXI_MODELO="taxi.modelo";
    public static final String DATA_KEY_TAXI_AVATAR = "taxi.avatar";
    public static final String DATA_KEY_TAXI_TELEFONO = "taxi.telefono";
    public static final String DATA_KEY_TAXI_NOMBRE="taxi.nombre";
    public static final String DATA_KEY_TAXI_TIME="taxi.time";
    public static final String DATA_KEY_TAXI_ID="taxi.id";
    public static final String DATA_KEY_TAXI_MATRICULA="taxi.matricula";
    public static final String DATA_KEY_TAXI_COCHE="taxi.coche";
    /**
     * Same "taxi.categoria" string as TAXI_CAT, so either constant addresses the same entry.
     */
    public static final String DATA_KEY_TAXI_CATEGORIA = "taxi.categoria";
    /**
     * The "taxi.filtro." filter keys differ from the "taxi.carac." feature keys above, so a value
     * stored under one prefix is not read through the other.
     */
    public static final String DATA_KEY_TAXI_MASCOTAS = "taxi.filtro.mascotas";
    public static final String DATA_KEY_TAXI_CARD = "taxi.tarjetas";
    public static final String DATA_KEY_TAXI_ADAPTER = "taxi.adapter";
    public static final String DATA_KEY_TAXI_ACCESIBILIDAD = "taxi.filtro.accesibilidad";
    public static final String DATA_KEY_TAXI_BEBES = "taxi.filtro.bebe";
    public static final String DATA_KEY_TAXI_DISTANCE = "taxi.distance";
    public static final String DATA_KEY_TAXI_RATING = "taxi.rating";
    public static final String DATA_KEY_TAXI_LICENCIA = "taxi.licencia";
    public static final String DATA_KEY_TAXI_INFO = "taxi.info";
    public static final String DATA_KEY_TAXI_ID_SERVICIO = "taxi.id.servicio";

    public static final String TAXI_NORMAL_INFO = "http://www.taxi-partner.example/taxi-normal/";
    public static final String TAXI_ECOLOGIC_INFO = "http://www.taxi-partner.example/taxi-ecologic/";
    public static final String TAXI_EXECUTIVE_INFO = "http://www.taxi-partner.example/taxi-executive/";
    public static final String DATA_KEY_SERVICE_RATE ="service.rate";
    public static final String DATA_KEY_SERVICE_OPINION ="service.opinion";

    public static final int TAXI_NOTIFICATION_ID_ALERT = 1003;

    //Contantes para saber si se vuelve a la web o si se mantiene en app hibrida
    public static final String DATA_KEY_ALL_IN_WEBVIEW = "all_in_webview";
    public static final String DATA_KEY_GO_TO_MAIN = "go_to_main";
    public static final String DATA_KEY_BACK_TO_MAIN = "force.back.main";
    //Nombre para el scheme
    public static final String PELLAVO_SCHEME = "pellavo";
    //Nombre para par la redirección hacia la web
    public static final String PELLAVO_SCHEME_GOTO = "ptview";
    //Scheme para http
    public static final String HTTP_SCHEME = "http";
    //Scheme para https
    public static final String HTTPS_SCHEME = "https";

    //Tipos de notificación presentada
    public static final int NOTIFICATION_STYLE_NORMAL = 0;
    /**
     * Styles run from 0 to 4, with NOTIFICATION_STYLE_NORMAL at 0, the default of an unset int.
     */
    public static final int NOTIFICATION_STYLE_BIG_TEXT_STYLE = 1;
    public static final int NOTIFICATION_STYLE_BIG_PICTURE_STYLE = 2;
    public static final int NOTIFICATION_STYLE_INBOX_STYLE = 3;
    public static final int NOTIFICATION_STYLE_CUSTOM_VIEW = 4;

    public static final String KEY_MESSAGE_TITLE="m.title";
    public static final String KEY_MESSAGE_BODY="m.body";
    public static final String KEY_URL="url";

    //Tipos de parametros para la web hibrida
    public static final String PARAM_TYPE_QR = "qr";
    /**
     * Matching is by exact string, so "qr" does not match "qr/text" and "barcode" does not match
     * "barcode/text".
     */
    public static final String PARAM_TYPE_QR_TEXT = "qr/text";
    public static final String PARAM_TYPE_BAR_TEXT = "barcode/text";
    public static final String PARAM_TYPE_IMAGE = "img";
    public static final String PARAM_TYPE_BAR = "barcode";
    public static final String PARAM_TYPE_TEXT = "text";

    public static final String PARAM_KEY_ALIAS = "alias";

    //Resultado del QR
    public static final String RESULT_QR = "result";
    /**
     * QR results use 1 and 2 and leave 0 unused, so an unset int is neither correct nor incorrect.
     */
    public static final int RESULT_QR_CORRECT = 1;
    public static final int RESULT_QR_INCORRECT = 2;

    //Datos de operacion
    public static final String DATA_KEY_TITLE = "title";
    public static final String DATA_KEY_DETAILS = "details";
    /**
     * "url" is also the value of KEY_URL and ID_URL, so all three constants read one slot.
     */
    public static final String DATA_KEY_URL = "url";

    public static final String ULTRASOUND_OFFER = "ultrasound";


    //Imagenes en los wearables
    public static final int WEAR_IMAGE_SIZE = 400;
    public static final int WEAR_IMAGE_SIZE_PARALLAX_WIDTH = 640;

    //Número de metros de radio que busca taxis alrededor del usuario
    public static final int MAX_RANGE_IN_METERS = 5000;




    /**
     * Same "com" string as DATA_COMERCIO further down.
     */
    public static final String KEY_COMERCIO = "com";

    /**
     * Field names as they appear in the user JSON returned by the Facebook Graph API, and they
     * must match those keys exactly.
     */
    public static final String FACEBOOK_ID_KEY="id";
    public static final String FACEBOOK_NAME_KEY="name";
    public static final String FACEBOOK_FIRST_NAME_KEY="first_name";
    public static final String FACEBOOK_LAST_NAME_KEY="last_name";
    public static final String FACEBOOK_EMAIL_KEY="email";
    public static final String FACEBOOK_BIRTHDAY_KEY="birthday";
    public static final String FACEBOOK_GENDER_KEY="gender";


    public static final String DATA_MPINREQUIRED="mpinrequired";

    public static final String DATA_KEY_AUTHORIZATION_CODE = "auth.code";

    public static final String DATA_KEY_AUTHORIZATION_HOUR = "auth.hour";

    public static final String DATA_KEY_AUTHORIZATION_DATE = "auth.date";
    /**
     * The expiry month and year are split across "edm" and "eda", while DATA_EXPIRATEDATE further
     * down uses "ed".
     */
    public static final String DATA_EXPIRATEDATE_MES = "edm";
    public static final String DATA_EXPIRATEDATE_ANO = "eda";
    public static final String DATA_ESTADO_OPERACION = "op.status";
    public static final String DATA_TIPO_OPERACION_REALIZADA = "top";
    public static final String DATA_ALIAS = "at";
    public static final String DATA_EMAIL = "em";

    /**
     * KO is 0 and OK is 1, so an unset int reads as KO.
     */
    public static final int CARD_AUTENTICATION_KO=0;

    public static final int CARD_AUTENTICATION_OK=1;
    public static final String EVENT_CARD_AUT = "evento_autorizacion";

    public static final String RESULTADO_OP_REFERENCIA = "message";
    public static final String RESULTADO_OP_ALIAS = "alias";

    /**
     * IDOPERACION and ID_OPERACION hold the same "idoperacion" string and are interchangeable.
     */
    public static final String IDOPERACION = "idoperacion";
    public static final String ID_OPERACION = "idoperacion";
    public static final String DATA_IDOPERACION = "ido";
    public static final String DATA_IDTARJETA = "idt";
    public static final String IDT_HOLO = "idt_holo";
    public static final String DATA_IDTARJETA_DTO = "idt_dto";
    /**
     * Push fields share the "na." prefix for type, message and url.
     */
    public static final String PUSH_TIPO = "na.t";
    public static final String PUSH_MENSAJE = "na.m";
    public static final String PUSH_URL = "na.url";
    public static final String PUSH_ACEPTAR_PAGO = "push_aceptar_pago";
    public static final String PUSH_DATA_TARJETAS_DTO = "tarDto";
    public static final String DATA_TELEFONO = "tf";
    public static final String DATA_NOTIFICACION = "notificacion";
    public static final String LISTA_TARJETAS_SERVER = "tarjetas";
    public static final String LISTA_TARJETAS = "listatarjetas";
    public static final String LISTA_TARJETAS_DTO = "listatarjetas_dto";
    public static final String LISTA_CCC = "listaccc";
    public static final String DATA_TELEFONO_COUNTRY_CODE = "tf.cc";
    public static final String DATA_COMERCIO = "com";
    public static final String DATA_PEDIDO = "pedido";
    public static final String DATA_IMPORTE = "imp";
    public static final String DATA_NOMBREPROD = "nombreproduc";
    public static final String DATA_FECHA = "fec";
    public static final String DATA_OBSERVACIONES = "obs";
    public static final String DATA_CODAU = "codigoau";
    public static final String DATA_CODIGOCOMPRA = "codc";
    public static final String DATA_MONEDA = "mo";
    /**
     * DATA_MON is "mon" while DATA_MONEDA is "mo". PARAM_KEY_ES_MONEDERO further down also equals
     * "mon".
     */
    public static final String DATA_MON = "mon";
    public static final String DATA_NPAN = "npan";
    public static final String DATA_EXPIRATEDATE = "ed";
    public static final String DATA_HORA = "hora";
    public static final String DATA_PRECIO ="precio";
    public static final String DATA_NEXT_ACTION ="a";
    public static final String DATA_AUTORIZAR = "aut";


    public static final String DATA_TIPOOPERACION = "to";
    public static final String DATA_NUMTARJETA = "numtarjeta";
    public static final String DATA_PAYCODE = "paycode";
    public static final String DATA_RESULTADO = "res";
    public static final String DATA_CUENTAS = "cue";
    public static final String DATA_TARJETAS = "tar";
    public static final String DATA_TARJETAS_DTO = "tarjetasDto";
    public static final String DATA_TIPOOPERACION_SHOW_MESSAGE = "sm";

    public static final String DATA_REGISTRATION_CODE = "rc";

    public static final String DATA_TIPOOPERACION_TIP_OF_THE_DAY = "totd";

    //COD compra por defecto
    public static final String COD_COMPRA_DEFECTO = "111";
    /**
     * Purchase codes are three-digit strings, so keep them as strings when comparing: "111" is not
     * equal to the int 111.
     */
    public static final String COD_COMPRA_VINCULACION = "222";

    // Tipos de operaciones que pueden venir de la Notificación PUSH
    public static final String DATA_TIPOOPERACION_NEXT_ACTION = "dna";
    /**
     * "pt.req" is a prefix of "pt.req.sound", so a startsWith check would match both, while equals
     * tells them apart.
     */
    public static final String DATA_TIPOOPERACION_CONFIRMA_OPERACION = "cop";
    public static final String DATA_TIPOOPERACION_CONFIRMA_REGISTRO = "cr";
    public static final String DATA_TIPOOPERACION_CONFIRMA_TARJETA = "cvt";
    public static final String DATA_TIPOOPERACION_P2P = "p2p";
    public static final String DATA_TIPOOPERACION_PELLAVO_REQUEST = "pt.req";
    public static final String DATA_TIPOOPERACION_PELLAVO_SOUND_PRODUCT_REQUEST = "pt.req.sound";
    public static final String DATA_TIPOOPERACION_INVITA_AMIGOS = "friends";

    public static final String PREF_TYPE="type";
    public static final String PARAM_KEY_DIVISA_MON = "divisaMon";

    //Datos de operación
    public static final String PARAM_KEY_CAD_MES = "cadM";
    /**
     * The identifier contains the non-ASCII letter Ñ. That is legal in Java, but the source must
     * be compiled with a matching encoding such as UTF-8.
     */
    public static final String PARAM_KEY_CAD_AÑO = "cadA";

    public static final String PREF_IMG="img";
    public static final String DATOS = "datos";

    public static final String IMPORTE = "importe";
    public static final String DIVISAS = "divisa";

    public static final String OBSERVACIONES = "observaciones";

    public static final String PASSWORD = "contrasena";
    public static final String PREF_TIP_OF_THE_DAY= "tip_of_the_day";

    public static final String IDENTIFICADOR_TICKET = "identificadorticket";

    public static final String IDENTIFICADOR = "identificador";


    public static final String MONTH = "month";
    public static final String YEAR = "year";

    public static final String COMERCIO = "comercio";

    public static final String PARAM_KEY_SALDO_MONEDERO = "saldoMon";
    public static final String PARAM_KEY_ES_MONEDERO = "mon";
    public static final String PARAM_KEY_ID_TARJETA = "idTarjeta";
    public static final String PARAM_KEY_PAN = "pan";



    public static final String KEY_MINOR = "minor";
    public static final String KEY_MAJOR ="major";
    public static final String KEY_UUID ="uuid";

    public static final String OP_DETALLE_OPERACION = "operacion.detalle";
    public static final String ID_URL = "url";

    /**
     * Prefixed with the app package name, the usual way to keep a broadcast action unique across
     * apps.
     */
    public static final String BROADCAST_ACTION_REALIZAR_PAGO2 = "com.pellavo.paythunderexpress.broadcast_action_realizarpago2";
    public static final String ALIAS="alias";
    public static final String CARD_ID="CARD_ID";
    public static final String CARD_IMAGE="CARD_IMAGE";
    public static final String DETAILS_TYPE="DETAILS_TYPE";
    public static final String DETAILS_CARD = "DETAILS_CARD";
    public static final String CONTROL = "control";
    public static final String CVV = "cvv";
    public static final String RELEASE = "release";
    public static final int CARD_TYPE_CREDIT=0;
    public static final int CARD_TYPE_WALLET=1;
    public static final int CARD_TYPE_LOYALTY=2;
    public static final String DATA_KEY_GROUP_POSITION = "group.position";
    public static final String DATA_KEY_CHILD_POSITION = "child.position";

    public static final String DATA_SERVICE_ID ="service.id";

    /**
     * INIT is -1, outside the 0 and 1 answer pair, so an initial value never reads as a yes or a
     * no.
     */
    public static final int GPS_USER_RESPONSE_INIT = -1;
    public static final int GPS_USER_RESPONSE_NO = 0;
    public static final int GPS_USER_RESPONSE_YES = 1;
    public static final int REFRESH_INFO_TIME = 5000;
    public static final String DATA_AMOUNT_TO_PAY = "amount_to_pay";
    /**
     * -11 differs from every other negative value in this class, all of which are -1.
     */
    public static final int NFC_CARD_LOST = -11;

    // Tiempo de Espera para la conexión con Google Play Services API Client
    public static final int GOOGLE_API_CLIENT_TIMEOUT_S = 10;
    /**
     * A format string with one %d. String.format(GOOGLE_API_CLIENT_ERROR_MSG, 7) yields "...(error
     * code = 7)", and formatting it with no argument throws MissingFormatArgumentException.
     */
    public static final String GOOGLE_API_CLIENT_ERROR_MSG = "Failed to connect to GoogleApiClient (error code = %d)";

    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    public final static int MIN_CHROME_VERSION_CODE = 55;



    /**
     * Path suffixes that carry their leading slash, like START_ACTIVITY.
     */
    public static final String BANKS ="/banks";
    public static final String TRANSPORT="/transports";
    public static final String LOYALTIES="/loyalties";
    public static final int PROCESS_PAYMENT = 0;
    public static final int PROCESS_BINDING = 1;
    public static final String KEY_PRODUCTO = "pro";

    public static final String ORIGIN_USER = "origin_user";
    public static final String ORIGIN_PUSH = "origin_push";
    public static final String EXTRA_TIMESTAMP = "extra_timestamp";



    /**
     * PREF_ID_TERMINAL and APP_TERMINAL_ID are both "terminal_id", so either names the same stored
     * entry.
     */
    public static final String PREF_ID_TERMINAL="terminal_id";
    public static final String APP_TERMINAL_ID = "terminal_id";
}
