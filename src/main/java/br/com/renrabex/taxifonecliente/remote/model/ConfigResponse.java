/*
 * Holds the app configuration read from an XML reply by the Simple XML framework, one nullable
 * field per optional element, plus a default copy that getInstance builds locally. Most elements
 * arrive as text flags or pipe-separated lists, and the helper methods turn them into booleans,
 * lists and numbers so callers need not parse the raw strings; most flags count as on only for the
 * exact text "1". Several getters substitute fallbacks when a value is null or empty, such as the
 * map type, the straight-line factor, the fare factor and some keys. The one field not bound to
 * XML, lastUpdateDateMilis, records when the copy was stamped and travels with the object through
 * Java serialization.
 */
package br.com.renrabex.taxifonecliente.remote.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * With strict=false the Simple XML parser skips elements that have no matching field, and each
 * required=false element below may be absent, which leaves its field null, boxed Integer and
 * Double fields included, so every helper must tolerate null.
 */
@Root(strict=false)
public class ConfigResponse implements Serializable {

    /**
     * getMapType only ever returns one of the three MAP_TYPE_* values, and DEFAULT_MAP_TYPE holds
     * the same text as MAP_TYPE_BING, so a missing or unknown map_type resolves to bing.
     */
    public static final String DEFAULT_MAP_TYPE = "bing";
    public static final String MAP_TYPE_GOOGLE = "google";
    public static final String MAP_TYPE_BING = "bing";
    public static final String MAP_TYPE_NATIVE = "native";

    public static final String RIDE_COST_TYPE_HIDDEN = "hidden";
    public static final String RIDE_COST_TYPE_FIXED_WITHOUT_DISCOUNT = "fixed_without_discount";
    public static final String RIDE_COST_TYPE_ESTIMATION_WITHOUT_DISCOUNT = "estimation_without_discount";
    public static final String RIDE_COST_TYPE_ESTIMATION_WITH_DISCOUNT = "estimation_with_discount";
    public static final String RIDE_COST_TYPE_FIXED_WITH_DISCOUNT = "fixed_with_discount";
    public static final String RIDE_COST_TYPE_RANGE = "range";

    @Element(name = "status", required = false)
    private String status;

    @Element(name = "error", required = false)
    private String error;

    @Element(name = "rating", required = false)
    private String rating;

    @Element(name = "login_tab", required = false)
    private String loginTab;
    @Element(name = "particular", required = false)
    private String particular;

    @Element(name = "empresa", required = false)
    private String empresa;

    @Element(name = "accessibility", required = false)
    private String accessibility;

    @Element(name = "agenda", required = false)
    private String agenda;

    @Element(name = "cpf", required = false)
    private String cpf;

    /**
     * Holds an on/off flag and a comma-separated list joined by a pipe, e.g. "1|Sales, Ops":
     * showCentroCusto reads the part before the pipe, while getCentrosDeCusto and
     * getPreDefinedCentroCusto read the part after it.
     */
    @Element(name = "centro_custo", required = false)
    private String centroCusto;

    /**
     * Pipe-separated payment names, split by getFormaPagamentoList; forma_pgto_empresa below uses
     * the same format and is split by getFormaPgtoEmpresaList.
     */
    @Element(name = "forma_pgto", required = false)
    private String formaPgto;

    @Element(name = "forma_pgto_empresa", required = false)
    private String formaPgtoEmpresa;

    /**
     * Kept as raw pipe-separated text, but the getter of the same name returns it already split,
     * while the setter takes the raw form.
     */
    @Element(name = "bandeiras_ccred", required = false)
    private String bandeirasCCred;

    @Element(name = "Msg_client", required = false)
    private String msgClient;

    @Element(name = "msg_chat_list", required = false)
    private String msgChatList;

    @Element(name = "quarto", required = false)
    private String quarto;

    @Element(name = "cancelar", required = false)
    private String cancelar;

    /**
     * Both counts stay as text: the showQtde* helpers treat "0" as hidden, and the *List helpers
     * parse the number to build picker choices.
     */
    @Element(name = "maxbagagens", required = false)
    private String maxbagagens;

    @Element(name = "maxpassageiros", required = false)
    private String maxpassageiros;

    @Element(name = "image_splash", required = false)
    private String imageSplash;

    /**
     * Raw map_type text; getMapType lowercases it in place and answers null or unrecognised values
     * with DEFAULT_MAP_TYPE.
     */
    @Element(name = "map_type", required = false)
    private String mapType;

    @Element(name = "map_key", required = false)
    private String mapKey;

    @Element(name = "place_autocomplete_key", required = false)
    private String placeAutocompleteKey;

    @Element(name = "geocode_key_google", required = false)
    private String geocodeKeyGoogle;

    @Element(name = "map_type_status", required = false)
    private String mapTypeStatus;

    @Element(name = "map_key_status", required = false)
    private String mapKeyStatus;

    @Element(name = "report_service_error", required = false)
    private String reportServiceError;

    @Element(name = "extra1", required = false)
    private String extra1;

    @Element(name = "extra2", required = false)
    private String extra2;

    @Element(name = "arcondicionado", required = false)
    private String arCondicionado;

    @Element(name = "favoritos", required = false)
    private String favoritos;

    /**
     * Boxed so that an absent zoom_default stays null instead of becoming 0.
     */
    @Element(name = "zoom_default", required = false)
    private Integer zoomDefault;

    @Element(name = "marketplace_id", required = false)
    private String marketplaceId;

    /**
     * Both arrive as text; getQtdePedidosAgendadosAsInt and isTemPedidoEmAndamento convert them.
     */
    @Element(name = "QtdePedidosAgendados", required = false)
    private String qtdePedidosAgendados;

    @Element(name = "TemPedidoEmAndamento", required = false)
    private String temPedidoEmAndamento;

    @Element(name = "taxi_especial", required = false)
    private String taxiEspecial;

    @Element(name = "taxi_opcional", required = false)
    private String taxiOpcional;

    @Element(name = "desconto", required = false)
    private String desconto;

    @Element(name = "desconto_valor", required = false)
    private String descontoValor;

    @Element(name = "desconto_msg", required = false)
    private String descontoMsg;

    @Element(name = "taxi_especial_msg", required = false)
    private String taxiEspecialMsg;

    @Element(name = "taxi_opcional_msg", required = false)
    private String taxiOpcionalMsg;

    @Element(name = "forcar_informar_cartao", required = false)
    private String forcarInformarCartao;

    @Element(name = "parceiros", required = false)
    private String parceiros;

    @Element(name = "paypal_user", required = false)
    private String paypalUser;

    @Element(name = "paypal_pwd", required = false)
    private String paypalPwd;

    @Element(name = "paypal_signature", required = false)
    private String paypalSignature;

    @Element(name = "calcula_valor_corrida", required = false)
    private String calcularValorCorrida;

    /**
     * Boxed Integer flag; isPaypalShowBanner, like showFacebook for fcbk, treats only the number 1
     * as on and null as off.
     */
    @Element(name = "paypal_show_banner", required = false)
    private Integer paypalShowBanner;

    @Element(name = "paypal_plus_profile", required = false)
    private String paypalPlusProfile;

    /**
     * Comma-separated ids, paired by position with foursquare_client_secret in
     * getFoursquareClientIdsAndSecrets.
     */
    @Element(name = "foursquare_client_id", required = false)
    private String foursquareClientId;

    @Element(name = "foursquare_client_secret", required = false)
    private String foursquareClientSecret;

    @Element(name = "call_status_port", required = false)
    private String callStatusPort;

    @Element(name = "fcbk", required = false)
    private Integer facebook;

    @Element(name = "url_menu", required = false)
    private String urlMenu;

    @Element(name = "rating_itens", required = false)
    private String ratingItens;

    @Element(name = "car_type", required = false)
    private String carType;

    @Element(name = "publishable_key", required = false)
    private String publishableKey;

    @Element(name = "desconto_default", required = false)
    private String descontoDefault;

    @Element(name = "exibir_desconto_valor", required = false)
    private String exibirDescontoValor;

    @Element(name = "driver_language", required = false)
    private String driverLanguage;

    @Element(name = "radar_ip", required = false)
    private String radarIp;

    @Element(name = "radar_port", required = false)
    private String radarPort;

    @Element(name = "radar_timer", required = false)
    private Integer radarTimer;

    @Element(name = "promo_code", required = false)
    private String promoCode;

    @Element(name = "allow_change_address", required = false)
    private String allowChangeAddress;

    @Element(name = "address_autocomplete", required = false)
    private String addressAutocomplete;

    @Element(name = "ask_gender", required = false)
    private String askGender;

    @Element(name = "tarifa_cidade", required = false)
    private String tarifaCidade;

    @Element(name = "tarifa_estado", required = false)
    private String tarifaEstado;

    /**
     * Fare values come in as Doubles and their getters return them unchanged, so absent elements
     * reach callers as null; only tarifaFator has a fallback, in getTarifaFator.
     */
    @Element(name = "tarifa_bandeirada", required = false)
    private Double tarifaBandeirada;

    @Element(name = "tarifa_km_b1", required = false)
    private Double tarifaKmB1;

    @Element(name = "tarifa_km_b2", required = false)
    private Double tarifaKmB2;

    @Element(name = "tarifa_moto_bandeirada", required = false)
    private Double tarifaMotoBandeirada;

    @Element(name = "tarifa_moto_km_b1", required = false)
    private Double tarifaMotoKmB1;

    @Element(name = "tarifa_moto_km_b2", required = false)
    private Double tarifaMotoKmB2;

    @Element(name = "tarifa_fator", required = false)
    private Double tarifaFator;

    @Element(name = "moto_taxi", required = false)
    private String motoTaxi;

    @Element(name = "taxi_acessivel", required = false)
    private String taxiAcessivel;

    @Element(name = "tarifa_msg", required = false)
    private String tarifaMsg;

    @Element(name = "tarifa_bandeira1_inicio", required = false)
    private String tarifaBandeira1Inicio;

    @Element(name = "tarifa_bandeira2_inicio", required = false)
    private String tarifaBandeira2Inicio;

    @Element(name = "tarifa_bandeira1_inicio_sabado", required = false)
    private String tarifaBandeira1InicioSabado;

    @Element(name = "tarifa_bandeira1_fim_sabado", required = false)
    private String tarifaBandeira1FimSabado;

    @Element(name = "multispectral_api_key", required = false)
    private String multispectralApiKey;

    @Element(name = "share_app", required = false)
    private String shareApp;

    /**
     * JSON array text carried inside the XML element, not nested XML; getPriceTableItems parses it
     * with Gson on each call.
     */
    @Element(name = "price_table", required = false)
    private String priceTable;

    @Element(name = "fixed_price", required = false)
    private String fixedPrice;

    @Element(name = "client_site", required = false)
    private String clientSite;

    @Element(name = "ride_cost", required = false)
    private String rideCost;

    @Element(name = "ride_cost_descr_particular", required = false)
    private String rideCostDescrParticular;

    @Element(name = "ride_cost_descr_company", required = false)
    private String rideCostDescrCompany;

    @Element(name = "ride_cost_min", required = false)
    private Double rideCostMin;

    /**
     * When this is null, getStraightLineFactor substitutes 1.5.
     */
    @Element(name = "straight_line_factor", required = false)
    private Double straightLineFactor;

    /**
     * Not an XML element, so parsing never sets it and it stays 0 until setLastUpdateDate runs;
     * getLastUpdateDate reads 0 as unset.
     */
    private long lastUpdateDateMilis; //in milis

    /**
     * Builds a configuration without any parsed reply: status "1", the particular, empresa,
     * accessibility, cpf, quarto and cancelar flags on, rating and agenda off, up to 3 bags and 5
     * passengers, cash as the only personal payment, and the update time set to now. All other
     * fields stay null, so their helpers fall back to their own defaults.
     */
    public static ConfigResponse getInstance() {

        ConfigResponse instance = new ConfigResponse();

        // Valores default
        instance.setStatus("1");
        instance.setParticular("1");
        instance.setEmpresa("1");
        instance.setAccessibility("1");
        instance.setRating("0");
        instance.setAgenda("0");
        // A bare "1" turns the cost-centre flag on but has no pipe part, so getCentrosDeCusto
        // returns an empty list and getPreDefinedCentroCusto returns "".
        instance.setCentroCusto("1");
        instance.setCpf("1");
        instance.setFormaPgto("Dinheiro");
        instance.setFormaPgtoEmpresa("Dinheiro|Cartao|Outros");
        instance.setQuarto("1");
        instance.setCancelar("1");
        instance.setMaxbagagens("3");
        instance.setMaxpassageiros("5");

        // Stamps the creation time so lastUpdateDateMilis is non-zero and getLastUpdateDate
        // returns a stable value instead of the current moment.
        instance.setLastUpdateDate(new Date());
        return instance;
    }

    /**
     * Splits the part after the first pipe on commas and trims each entry, so "1|A, B ,C" gives
     * [A, B, C]. Null, empty or pipe-less text gives an empty mutable list, and anything after a
     * second pipe is ignored: "1|A|X" gives [A].
     */
    public List<String> getCentrosDeCusto() {
        List<String> centrosDeCusto = new ArrayList<>();

        if (centroCusto == null || centroCusto.length() == 0) {
            return centrosDeCusto;
        }
        // ativo|1ª ocorrência, 2ª ocorrência, 3ª ocorrência
        String[] centrosDeCustoArray = centroCusto.split("\\|");
        // String.split drops trailing empty strings, so "1|" yields a single element and lands
        // here with nothing added.
        if (centrosDeCustoArray.length >= 2) {
            String[] temp = centrosDeCustoArray[1].split(",");
            for (String cc : temp) {
                centrosDeCusto.add(cc.trim());
            }
        }
        return centrosDeCusto;
    }

    /**
     * Like the other show* flags below, only the exact text "1" counts as on; null, "0", " 1" and
     * "true" all give false.
     */
    public boolean showParticular() {
        if (getParticular() == null) return false;
        return getParticular().equals("1");
    }

    public boolean showEmpresa() {
        if (getEmpresa() == null) return false;
        return getEmpresa().equals("1");
    }

    /**
     * Reads the empresa element, the same one showEmpresa reads, so the two always return the same
     * answer.
     */
    public boolean showRE() {
        if (getEmpresa() == null) return false;
        return getEmpresa().equals("1");
    }

    public boolean showAccessibility() {
        if (getAccessibility() == null) return false;
        return getAccessibility().equals("1");
    }

    public boolean showRating() {
        if (getRating() == null) return false;
        return getRating().equals("1");
    }

    public boolean showCpf() {
        if (getCpf() == null) return false;
        return getCpf().equals("1");
    }

    public boolean showQuarto() {
        if (getQuarto() == null) return false;
        return getQuarto().equals("1");
    }

    public boolean showAgenda() {
        if (getAgenda() == null) return false;
        return getAgenda().equals("1");
    }

    /**
     * Hidden only for null or exactly "0"; any other text, even empty, shows the field, and
     * getMaxpassageirosList then needs that text to parse as an integer.
     */
    public boolean showQtdePassageiros() {
        return ((getMaxpassageiros() != null) && !(getMaxpassageiros().equals("0")));
    }

    public boolean showQtdeBagagens() {
        return ((getMaxbagagens() != null) && !(getMaxbagagens().equals("0")));
    }

    public boolean canCancel() {
        if (getCancelar() == null) return false;
        return getCancelar().equals("1");
    }

    /**
     * Reads the flag before the first pipe: "1|A,B" gives true, while "0|A,B" and "|A" (whose
     * first piece is "") give false.
     */
    public boolean showCentroCusto() {
        String cc = getCentroCusto();
        if ((cc == null) || (cc.equals(""))) {
            return false;
        }
        String[] array = cc.split("\\|");
        return (array[0].equals("1"));
    }

    /**
     * Returns the raw text after the first pipe, untrimmed and not split on commas: "1|A, B" gives
     * "A, B". Null, empty or pipe-less values give "".
     */
    public String getPreDefinedCentroCusto() {
        String cc = getCentroCusto();
        if ((cc == null) || (cc.equals(""))) {
            return "";
        }
        String[] array = cc.split("\\|");
        if (array.length >= 2) {
            return array[1];
        }
        return "";
    }

    /**
     * Arrays.asList returns a fixed-size view over the split array, so callers cannot add or
     * remove entries in the non-empty case, while the empty case returns a mutable ArrayList.
     * "Dinheiro|Cartao" gives [Dinheiro, Cartao]; entries are not trimmed.
     */
    public List<String> getFormaPagamentoList() {
        List<String> list;
        // Dinheiro|Cartao Débito|Cartao|..
        String formaPagto = getFormaPgto();
        if ((formaPagto != null) && !(formaPagto.equals(""))) {
            String[] array = formaPagto.split("\\|");
            list = Arrays.asList(array);
        } else {
            list = new ArrayList<>();
        }
        return list;
    }

    /**
     * Same splitting and fixed-size rule as getFormaPagamentoList, applied to forma_pgto_empresa;
     * the getInstance default yields three entries.
     */
    public List<String> getFormaPgtoEmpresaList() {

        // Dinheiro|Cartao|Cartao de Credito|Cartao Débito
        String formaPagto = getFormaPgtoEmpresa();

        List<String> list;

        if ((formaPagto != null) && !(formaPagto.equals(""))) {
            String[] array = formaPagto.split("\\|");
            list = Arrays.asList(array);
        } else {
            list = new ArrayList<>();
        }
        return list;
    }

    /**
     * Splits the pipe-separated chat messages, with the same fixed-size-list rule as the payment
     * lists.
     */
    public List<String> getMsgChatListList() {
        if (msgChatList == null || msgChatList.length() == 0) {
            return new ArrayList<String>();
        } else {
            return Arrays.asList(msgChatList.split("\\|"));
        }
    }

    /**
     * Builds picker choices from zero up to the maximum inclusive: "3" gives [0, 1, 2, 3].
     * Integer.parseInt throws NumberFormatException when maxbagagens is null or not a plain
     * integer, so callers need a numeric value here.
     */
    public List<String> getMaxbagagensList() {
        int qtde = Integer.parseInt(getMaxbagagens());
        // The extra slot holds the "0" choice, so the list has one more entry than the maximum.
        qtde++;
        String[] array = new String[qtde];
        for (int i = 0; i < qtde; i++) {
            array[i] = Integer.toString(i);
        }
        return Arrays.asList(array);
    }

    /**
     * Unlike the bag list this starts at 1: "5" gives [1, 2, 3, 4, 5] and "0" gives an empty list;
     * null or non-numeric text throws the same way.
     */
    public List<String> getMaxpassageirosList() {
        int qtde = Integer.parseInt(getMaxpassageiros());
        String[] array = new String[qtde];
        for (int i = 0; i < qtde; i++) {
            array[i] = Integer.toString(i + 1);
        }
        return Arrays.asList(array);
    }


    /**
     * Trims first, so " 1 " counts as true.
     */
    public boolean isTemPedidoEmAndamento() {
        return ((temPedidoEmAndamento != null) && (temPedidoEmAndamento.trim().equals("1")));
    }

    /**
     * Any parse failure, including null, falls back to 0; parseInt does not trim, so " 2" also
     * gives 0.
     */
    public int getQtdePedidosAgendadosAsInt() {
        try {
            return Integer.parseInt(qtdePedidosAgendados);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * With no stored time it returns the current moment, a fresh value on each call; otherwise it
     * rebuilds a Date from the stored milliseconds.
     */
    public Date getLastUpdateDate() {
        return (lastUpdateDateMilis == 0 ? new Date() : new Date(lastUpdateDateMilis));
    }

    /**
     * Keeps only the millisecond value, so later changes to the passed Date do not affect this
     * object; a null argument throws NullPointerException.
     */
    public void setLastUpdateDate(Date lastUpdateDate) {
        this.lastUpdateDateMilis = lastUpdateDate.getTime();
    }

    /**
     * Null returns DEFAULT_MAP_TYPE. Any other value is lowercased in the field itself as a side
     * effect, so "Google" becomes "google" both in the return and in storage; lowercased text that
     * is not one of the three known types is still answered with DEFAULT_MAP_TYPE.
     */
    public String getMapType() {
        if (mapType == null) {
            return DEFAULT_MAP_TYPE;
        } else {
            mapType = mapType.toLowerCase();
            if (mapType.equals(MAP_TYPE_NATIVE) || mapType.equals(MAP_TYPE_GOOGLE) || mapType.equals(MAP_TYPE_BING)) {
                return mapType;
            } else {
                return DEFAULT_MAP_TYPE;
            }
        }
    }

    /**
     * Stored as given; normalisation happens only when getMapType is read.
     */
    public void setMapType(String mapType) {
        this.mapType = mapType;
    }

    /**
     * Only the bing case falls back, but through getMapType a null or unknown map_type also counts
     * as bing: mapType null with mapKey null returns defaultVal, while map_type "google" with no
     * key returns null. An empty key is returned as is.
     */
    public String getMapKey(String defaultVal) {
        if (getMapType().equals(MAP_TYPE_BING) && (this.mapKey == null)) {
            return defaultVal;
        } else {
            return this.mapKey;
        }
    }

    /**
     * Shown whenever the text is non-empty; its content is not inspected.
     */
    public boolean showExtra1() {
        return ((extra1 != null) && (extra1.length() > 0));
    }

    public boolean showExtra2() {
        return ((extra2 != null) && (extra2.length() > 0));
    }


    /**
     * Accepts exactly "true" or "1"; the comparisons are case-sensitive, so "TRUE" or " 1" give
     * false.
     */
    public boolean showAirConditioner() {
        boolean b = false;
        if (arCondicionado != null) {
            if (arCondicionado.equals("true")) {
                b = true;
            } else if (arCondicionado.equals("1")) {
                b = true;
            }
        }
        return b;
    }

    /**
     * Returns the pipe-split list rather than the raw text; the empty case is a mutable ArrayList,
     * the other a fixed-size list.
     */
    public List<String> getBandeirasCCred() {
        if (bandeirasCCred == null || bandeirasCCred.length() == 0) {
            return new ArrayList<String>();
        } else {
            return Arrays.asList(bandeirasCCred.split("\\|"));
        }
    }

    public void setBandeirasCCred(String bandeirasCCred) {
        this.bandeirasCCred = bandeirasCCred;
    }

    /**
     * Null or empty gives a new mutable list; otherwise a fixed-size list of the pipe-separated
     * items, untrimmed.
     */
    public List<String> getRatingItensList() {
        if (ratingItens == null || ratingItens.isEmpty()) {
            return new ArrayList<String>();
        } else {
            return Arrays.asList(ratingItens.split("\\|"));
        }
    }


    /**
     * Same exact-"1" rule as the show* flags.
     */
    public boolean forcarInformarCartao() {
        if (getForcarInformarCartao() == null) return false;
        return getForcarInformarCartao().equals("1");
    }

    /**
     * Any non-empty text enables the option; the matching message field is separate and may still
     * be null.
     */
    public boolean showTaxiEspecial() {
        return (taxiEspecial != null && !taxiEspecial.isEmpty());
    }

    public boolean showTaxiOpcional() {
        return (taxiOpcional != null && !taxiOpcional.isEmpty());
    }

    /**
     * The null check must come first because comparing the Integer with 1 unboxes it.
     */
    public boolean isPaypalShowBanner() {
        return (paypalShowBanner != null && paypalShowBanner == 1);
    }

    public boolean showFacebook() {
        return (facebook != null && facebook == 1);
    }

    /**
     * Pipe-split like the other list getters; "A||B" yields an empty middle entry because split
     * drops only trailing empty strings.
     */
    public List<String> getCarTypeList() {
        if (carType == null || carType.isEmpty()) {
            return new ArrayList<String>();
        } else {
            return Arrays.asList(carType.split("\\|"));
        }
    }

    public List<String> getDriverLanguageList() {
        if (driverLanguage == null || driverLanguage.isEmpty()) {
            return new ArrayList<String>();
        } else {
            return Arrays.asList(driverLanguage.split("\\|"));
        }
    }


    /**
     * Trimmed exact "1" check, so null, "" and "0" all give false.
     */
    public boolean isCalcularValorCorrida() {
        return ((calcularValorCorrida != null) && (calcularValorCorrida.trim().equals("1")));
    }

    /**
     * Defaults to on: null or empty becomes "1". The emptiness test runs before the trim, so a
     * value of only spaces trims to "" and gives false.
     */
    public boolean isAllowChangeAddress() {
        String value = ((allowChangeAddress != null && !allowChangeAddress.isEmpty()) ? allowChangeAddress : "1");
        return (value.trim().equals("1"));
    }

    /**
     * Defaults to off: null or empty becomes "0", and only text that trims to "1" enables it.
     */
    public boolean isAddressAutocomplete() {
        String value = ((addressAutocomplete != null && !addressAutocomplete.isEmpty()) ? addressAutocomplete : "0");
        return (value.trim().equals("1"));
    }

    /**
     * Same off-by-default rule as isAddressAutocomplete; isMotoTaxi below follows it too.
     */
    public boolean isAskGender() {
        String value = ((askGender != null && !askGender.isEmpty()) ? askGender : "0");
        return (value.trim().equals("1"));
    }

    public boolean isMotoTaxi() {
        String value = ((motoTaxi != null && !motoTaxi.isEmpty()) ? motoTaxi : "0");
        return (value.trim().equals("1"));
    }

    /**
     * Returns a built-in fallback text instead of null or empty, so callers always receive a
     * non-empty key string.
     */
    public String getMultispectralApiKey() {
        if (multispectralApiKey == null || multispectralApiKey.isEmpty()) {
            return "YOUR_MULTISPECTRAL_API_KEY"; // key default
        } else {
            return multispectralApiKey;
        }
    }

    /**
     * Pairs ids and secrets by position: "a,b" with "x,y" gives {a=x, b=y} in insertion order.
     * Nothing is trimmed, so "a, b" produces the key " b". If either element is null or empty the
     * map is empty.
     */
    public LinkedHashMap<String, String> getFoursquareClientIdsAndSecrets() {
        LinkedHashMap<String, String> items = new LinkedHashMap<>();
        if (foursquareClientId != null && !foursquareClientId.isEmpty() && foursquareClientSecret != null && !foursquareClientSecret.isEmpty()) {
            String[] ids = foursquareClientId.split(",");
            String[] secrets = foursquareClientSecret.split(",");
            // Loops over the ids only: extra secrets are ignored, fewer secrets than ids makes
            // secrets[i] throw ArrayIndexOutOfBoundsException, and a repeated id keeps the secret
            // from its last position.
            for (int i = 0; i < ids.length; i++) {
                items.put(ids[i], secrets[i]);
            }
        }
        return items;
    }


    public boolean isFixedPrice() {
        return ((fixedPrice != null) && (fixedPrice.trim().equals("1")));
    }

    /**
     * Null or empty becomes "1", so the discount default reads as on unless the element carries
     * other text; isDescontoDefault trims before comparing.
     */
    public String getDescontoDefault() {
        return ((descontoDefault != null && !descontoDefault.isEmpty()) ? descontoDefault : "1");
    }

    public boolean isDescontoDefault() {
        return (getDescontoDefault().trim().equals("1"));
    }

    /**
     * Same defaulting to "1" as getDescontoDefault, with isExibirDescontoValor trimming before the
     * comparison.
     */
    public String getExibirDescontoValor() {
        return ((exibirDescontoValor != null && !exibirDescontoValor.isEmpty()) ? exibirDescontoValor : "1");
    }

    public boolean isExibirDescontoValor() {
        return (getExibirDescontoValor().trim().equals("1"));
    }

    /**
     * Needs both the particular flag from showParticular and a non-empty desconto_valor; the value
     * itself is not parsed, so "0" still counts.
     */
    public boolean hasDiscount() {
        return (showParticular() && (descontoValor != null && !descontoValor.isEmpty()));
    }

    /**
     * Splits the raw tarifa_cidade text on pipes; the raw form is only reachable through its
     * setter.
     */
    public List<String> getTarifaCidadeList() {
        if (tarifaCidade == null || tarifaCidade.isEmpty()) {
            return new ArrayList<String>();
        } else {
            return Arrays.asList(tarifaCidade.split("\\|"));
        }
    }

    /**
     * Never returns null or empty: a missing element yields a built-in fallback text, which
     * callers receive like a real key.
     */
    public String getPlaceAutocompleteKey() {
        return ((placeAutocompleteKey != null && !placeAutocompleteKey.isEmpty()) ? placeAutocompleteKey : "YOUR_GOOGLE_PLACES_API_KEY");
    }

    /**
     * Splits the resolved key text on commas and trims each piece, so "k1, k2" gives [k1, k2];
     * unlike the pipe lists this is a mutable ArrayList.
     */
    public List<String> getPlaceAutocompleteKeyList() {
        List<String> items = new ArrayList<String>();
        if ((getPlaceAutocompleteKey() != null) && (!getPlaceAutocompleteKey().isEmpty())) {
            for (String item : getPlaceAutocompleteKey().split(",")) {
                items.add(item.trim());
            }
        }
        return items;
    }

    /**
     * No fallback, unlike getPlaceAutocompleteKey: an absent element gives null.
     */
    public String getGeocodeKeyGoogle() {
        return geocodeKeyGoogle;
    }

    /**
     * Trims before comparing, with "0" standing in for null or empty, so only text that trims to
     * "1" gives true.
     */
    public boolean isReportServiceError() {
        return ((reportServiceError != null && !reportServiceError.isEmpty()) ? reportServiceError.trim() : "0").equals("1");
    }

    /**
     * Null falls back to 1.5; any parsed value, even 0 or negative, is returned unchanged.
     */
    public Double getStraightLineFactor() {
        return ((straightLineFactor == null) ? 1.5 : straightLineFactor);
    }

    /**
     * Parses price_table as a JSON array of PriceTableItem with Gson, building a new list on every
     * call. The anonymous TypeToken subclass keeps the element type that erasure would otherwise
     * lose, so entries come back as PriceTableItem rather than maps. Malformed JSON makes fromJson
     * throw; null or empty text gives an empty list.
     */
    public List<PriceTableItem> getPriceTableItems() {
        List<PriceTableItem> list;
        if ((priceTable != null) && (!priceTable.isEmpty())) {
            Type type = new TypeToken<ArrayList<PriceTableItem>>() {
            }.getType();
            Gson gson = new Gson();
            list = gson.fromJson(priceTable, type);
        } else {
            list = new ArrayList<>();
        }
        return list;
    }

    /**
     * Null and 0 both become 1, while any other value is returned as is: 1.2 gives 1.2. The null
     * test must come first because comparing with 0 unboxes the Double, and the int 1 is promoted
     * so the result is 1.0.
     */
    public Double getTarifaFator() {
        return (tarifaFator == null || tarifaFator == 0 ? 1 : tarifaFator);
    }


    // Getters and setters

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getParticular() {
        return particular;
    }

    public void setParticular(String particular) {
        this.particular = particular;
    }

    public String getEmpresa() {
        return empresa;
    }

    public void setEmpresa(String empresa) {
        this.empresa = empresa;
    }

    public String getAccessibility() {
        return accessibility;
    }

    public void setAccessibility(String accessibility) {
        this.accessibility = accessibility;
    }

    /**
     * Raw combined text such as "1|A, B"; the parsing helpers above give its parts.
     */
    public String getCentroCusto() {
        return centroCusto;
    }

    public void setCentroCusto(String centroCusto) {
        this.centroCusto = centroCusto;
    }

    public String getFormaPgto() {
        return formaPgto;
    }

    public void setFormaPgto(String formaPgto) {
        this.formaPgto = formaPgto;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getImageSplash() {
        return imageSplash;
    }

    public void setImageSplash(String imageSplash) {
        this.imageSplash = imageSplash;
    }

    public String getCpf() {
        return cpf;
    }

    public void setCpf(String cpf) {
        this.cpf = cpf;
    }

    public String getQuarto() {
        return quarto;
    }

    public void setQuarto(String quarto) {
        this.quarto = quarto;
    }

    public String getFormaPgtoEmpresa() {
        return formaPgtoEmpresa;
    }

    public void setFormaPgtoEmpresa(String formaPgtoEmpresa) {
        this.formaPgtoEmpresa = formaPgtoEmpresa;
    }

    public String getCancelar() {
        return cancelar;
    }

    public void setCancelar(String cancelar) {
        this.cancelar = cancelar;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getAgenda() {
        return agenda;
    }

    public void setAgenda(String agenda) {
        this.agenda = agenda;
    }

    /**
     * Raw text; getMaxbagagensList and showQtdeBagagens interpret it.
     */
    public String getMaxbagagens() {
        return maxbagagens;
    }

    public void setMaxbagagens(String maxbagagens) {
        this.maxbagagens = maxbagagens;
    }

    public String getMaxpassageiros() {
        return maxpassageiros;
    }

    public void setMaxpassageiros(String maxpassageiros) {
        this.maxpassageiros = maxpassageiros;
    }

    public String getTemPedidoEmAndamento() {
        return temPedidoEmAndamento;
    }

    public void setTemPedidoEmAndamento(String temPedidoEmAndamento) {
        this.temPedidoEmAndamento = temPedidoEmAndamento;
    }

    public String getQtdePedidosAgendados() {
        return qtdePedidosAgendados;
    }

    public void setQtdePedidosAgendados(String qtdePedidosAgendados) {
        this.qtdePedidosAgendados = qtdePedidosAgendados;
    }

    public String getMsgClient() {
        return msgClient;
    }

    public void setMsgClient(String msgClient) {
        this.msgClient = msgClient;
    }

    public String getMsgChatList() {
        return msgChatList;
    }

    public void setMsgChatList(String msgChatList) {
        this.msgChatList = msgChatList;
    }

    /**
     * Raw key with no fallback; getMapKey(String) adds the default for bing.
     */
    public String getMapKey() {
        return mapKey;
    }

    public void setMapKey(String mapKey) {
        this.mapKey = mapKey;
    }

    public String getExtra1() {
        return extra1;
    }

    public void setExtra1(String extra1) {
        this.extra1 = extra1;
    }

    public String getExtra2() {
        return extra2;
    }

    public void setExtra2(String extra2) {
        this.extra2 = extra2;
    }

    public String getArCondicionado() {
        return arCondicionado;
    }

    public void setArCondicionado(String arCondicionado) {
        this.arCondicionado = arCondicionado;
    }

    /**
     * Null when zoom_default is absent.
     */
    public Integer getZoomDefault() {
        return zoomDefault;
    }

    public void setZoomDefault(Integer zoomDefault) {
        this.zoomDefault = zoomDefault;
    }

    public String getUrlMenu() {
        return urlMenu;
    }

    public void setUrlMenu(String urlMenu) {
        this.urlMenu = urlMenu;
    }

    public String getRatingItens() {
        return ratingItens;
    }

    public void setRatingItens(String ratingItens) {
        this.ratingItens = ratingItens;
    }

    public String getMarketplaceId() {
        return marketplaceId;
    }

    public void setMarketplaceId(String marketplaceId) {
        this.marketplaceId = marketplaceId;
    }

    public String getPublishableKey() {
        return publishableKey;
    }

    public void setPublishableKey(String publishableKey) {
        this.publishableKey = publishableKey;
    }

    public String getForcarInformarCartao() {
        return forcarInformarCartao;
    }

    public void setForcarInformarCartao(String forcarInformarCartao) {
        this.forcarInformarCartao = forcarInformarCartao;
    }

    /**
     * Raw text; showTaxiEspecial only tests whether it is non-empty.
     */
    public String getTaxiEspecial() {
        return taxiEspecial;
    }

    public String getTaxiOpcional() {
        return taxiOpcional;
    }

    public void setTaxiEspecial(String taxiEspecial) {
        this.taxiEspecial = taxiEspecial;
    }

    public void setTaxiOpcional(String taxiOpcional) {
        this.taxiOpcional = taxiOpcional;
    }

    public String getTaxiEspecialMsg() {
        return taxiEspecialMsg;
    }

    public String getTaxiOpcionalMsg() {
        return taxiOpcionalMsg;
    }

    public void setTaxiEspecialMsg(String taxiEspecialMsg) {
        this.taxiEspecialMsg = taxiEspecialMsg;
    }

    public void setTaxiOpcionalMsg(String taxiOpcionalMsg) {
        this.taxiOpcionalMsg = taxiOpcionalMsg;
    }

    public String getPaypalUser() {
        return paypalUser;
    }

    public void setPaypalUser(String paypalUser) {
        this.paypalUser = paypalUser;
    }

    public String getPaypalPwd() {
        return paypalPwd;
    }

    public void setPaypalPwd(String paypalPwd) {
        this.paypalPwd = paypalPwd;
    }

    public String getPaypalSignature() {
        return paypalSignature;
    }

    public void setPaypalSignature(String paypalSignature) {
        this.paypalSignature = paypalSignature;
    }

    public String getFavoritos() {
        return favoritos;
    }

    public void setFavoritos(String favoritos) {
        this.favoritos = favoritos;
    }

    public String getCalcularValorCorrida() {
        return calcularValorCorrida;
    }

    public void setCalcularValorCorrida(String calcularValorCorrida) {
        this.calcularValorCorrida = calcularValorCorrida;
    }

    public Integer getPaypalShowBanner() {
        return paypalShowBanner;
    }

    public void setPaypalShowBanner(Integer paypalShowBanner) {
        this.paypalShowBanner = paypalShowBanner;
    }

    public String getPaypalPlusProfile() {
        return paypalPlusProfile;
    }

    public void setPaypalPlusProfile(String paypalPlusProfile) {
        this.paypalPlusProfile = paypalPlusProfile;
    }

    public String getFoursquareClientId() {
        return foursquareClientId;
    }

    public void setFoursquareClientId(String foursquareClientId) {
        this.foursquareClientId = foursquareClientId;
    }

    public String getFoursquareClientSecret() {
        return foursquareClientSecret;
    }

    public void setFoursquareClientSecret(String foursquareClientSecret) {
        this.foursquareClientSecret = foursquareClientSecret;
    }

    public String getCallStatusPort() {
        return callStatusPort;
    }

    public void setCallStatusPort(String callStatusPort) {
        this.callStatusPort = callStatusPort;
    }

    public String getLoginTab() {
        return loginTab;
    }

    public void setLoginTab(String loginTab) {
        this.loginTab = loginTab;
    }

    public String getMapTypeStatus() {
        return mapTypeStatus;
    }

    public void setMapTypeStatus(String mapTypeStatus) {
        this.mapTypeStatus = mapTypeStatus;
    }

    public String getMapKeyStatus() {
        return mapKeyStatus;
    }

    public void setMapKeyStatus(String mapKeyStatus) {
        this.mapKeyStatus = mapKeyStatus;
    }

    /**
     * Raw Integer, possibly null; showFacebook turns it into a flag.
     */
    public Integer getFacebook() {
        return facebook;
    }

    public void setFacebook(Integer facebook) {
        this.facebook = facebook;
    }

    public String getParceiros() {
        return parceiros;
    }

    public void setParceiros(String parceiros) {
        this.parceiros = parceiros;
    }

    public String getDesconto() {
        return desconto;
    }

    public void setDesconto(String desconto) {
        this.desconto = desconto;
    }

    public String getDescontoMsg() {
        return descontoMsg;
    }

    public void setDescontoMsg(String descontoMsg) {
        this.descontoMsg = descontoMsg;
    }

    /**
     * The raw car_type text is only set here; reading goes through getCarTypeList.
     */
    public void setCarType(String carType) {
        this.carType = carType;
    }

    public void setDriverLanguage(String driverLanguage) {
        this.driverLanguage = driverLanguage;
    }

    public String getRadarIp() {
        return radarIp;
    }

    public String getRadarPort() {
        return radarPort;
    }

    /**
     * Boxed and null when radar_timer is absent, so unboxing it directly would throw.
     */
    public Integer getRadarTimer() {
        return radarTimer;
    }

    public String getPromoCode() {
        return promoCode;
    }

    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
    }

    public String getAllowChangeAddress() {
        return allowChangeAddress;
    }

    public void setAllowChangeAddress(String allowChangeAddress) {
        this.allowChangeAddress = allowChangeAddress;
    }

    public String getDescontoValor() {
        return descontoValor;
    }

    public void setDescontoValor(String descontoValor) {
        this.descontoValor = descontoValor;
    }

    public String getAddressAutocomplete() {
        return addressAutocomplete;
    }

    public void setAddressAutocomplete(String addressAutocomplete) {
        this.addressAutocomplete = addressAutocomplete;
    }

    /**
     * Raw text; isAskGender applies the off-by-default rule.
     */
    public String getAskGender() {
        return askGender;
    }


    public void setTarifaCidade(String tarifaCidade) {
        this.tarifaCidade = tarifaCidade;
    }

    public String getTarifaEstado() {
        return tarifaEstado;
    }

    public void setTarifaEstado(String tarifaEstado) {
        this.tarifaEstado = tarifaEstado;
    }

    public Double getTarifaBandeirada() {
        return tarifaBandeirada;
    }

    public void setTarifaBandeirada(Double tarifaBandeirada) {
        this.tarifaBandeirada = tarifaBandeirada;
    }

    public Double getTarifaKmB1() {
        return tarifaKmB1;
    }

    public void setTarifaKmB1(Double tarifaKmB1) {
        this.tarifaKmB1 = tarifaKmB1;
    }

    public Double getTarifaKmB2() {
        return tarifaKmB2;
    }

    public void setTarifaKmB2(Double tarifaKmB2) {
        this.tarifaKmB2 = tarifaKmB2;
    }

    /**
     * Stores the value as given, including null or 0; getTarifaFator maps both to 1.
     */
    public void setTarifaFator(Double tarifaFator) {
        this.tarifaFator = tarifaFator;
    }

    public Double getTarifaMotoBandeirada() {
        return tarifaMotoBandeirada;
    }

    public void setTarifaMotoBandeirada(Double tarifaMotoBandeirada) {
        this.tarifaMotoBandeirada = tarifaMotoBandeirada;
    }

    public Double getTarifaMotoKmB1() {
        return tarifaMotoKmB1;
    }

    public void setTarifaMotoKmB1(Double tarifaMotoKmB1) {
        this.tarifaMotoKmB1 = tarifaMotoKmB1;
    }

    public Double getTarifaMotoKmB2() {
        return tarifaMotoKmB2;
    }

    public void setTarifaMotoKmB2(Double tarifaMotoKmB2) {
        this.tarifaMotoKmB2 = tarifaMotoKmB2;
    }

    public String getMotoTaxi() {
        return motoTaxi;
    }

    public void setMotoTaxi(String motoTaxi) {
        this.motoTaxi = motoTaxi;
    }

    public String getTaxiAcessivel() {
        return taxiAcessivel;
    }

    public void setTaxiAcessivel(String taxiAcessivel) {
        this.taxiAcessivel = taxiAcessivel;
    }

    public String getTarifaMsg() {
        return tarifaMsg;
    }

    public void setTarifaMsg(String tarifaMsg) {
        this.tarifaMsg = tarifaMsg;
    }

    public String getTarifaBandeira1Inicio() {
        return tarifaBandeira1Inicio;
    }

    public void setTarifaBandeira1Inicio(String tarifaBandeira1Inicio) {
        this.tarifaBandeira1Inicio = tarifaBandeira1Inicio;
    }

    public String getTarifaBandeira2Inicio() {
        return tarifaBandeira2Inicio;
    }

    public void setTarifaBandeira2Inicio(String tarifaBandeira2Inicio) {
        this.tarifaBandeira2Inicio = tarifaBandeira2Inicio;
    }

    /**
     * Storing null or empty makes getMultispectralApiKey return its fallback again.
     */
    public void setMultispectralApiKey(String multispectralApiKey) {
        this.multispectralApiKey = multispectralApiKey;
    }

    public String getShareApp() {
        return shareApp;
    }

    public void setShareApp(String shareApp) {
        this.shareApp = shareApp;
    }

    public String getFixedPrice() {
        return fixedPrice;
    }

    public void setFixedPrice(String fixedPrice) {
        this.fixedPrice = fixedPrice;
    }

    public String getClientSite() {
        return clientSite;
    }

    public void setClientSite(String clientSite) {
        this.clientSite = clientSite;
    }

    /**
     * Raw ride_cost text, returned without any check against the RIDE_COST_TYPE_* constants.
     */
    public String getRideCost() {
        return rideCost;
    }

    public void setRideCost(String rideCost) {
        this.rideCost = rideCost;
    }

    public String getRideCostDescrParticular() {
        return rideCostDescrParticular;
    }

    public void setRideCostDescrParticular(String rideCostDescrParticular) {
        this.rideCostDescrParticular = rideCostDescrParticular;
    }

    public String getRideCostDescrCompany() {
        return rideCostDescrCompany;
    }

    public void setRideCostDescrCompany(String rideCostDescrCompany) {
        this.rideCostDescrCompany = rideCostDescrCompany;
    }

    public void setExibirDescontoValor(String exibirDescontoValor) {
        this.exibirDescontoValor = exibirDescontoValor;
    }

    /**
     * Null or empty here reads back as "1" through getDescontoDefault.
     */
    public void setDescontoDefault(String descontoDefault) {
        this.descontoDefault = descontoDefault;
    }

    public String getTarifaBandeira1InicioSabado() {
        return tarifaBandeira1InicioSabado;
    }

    public void setTarifaBandeira1InicioSabado(String tarifaBandeira1InicioSabado) {
        this.tarifaBandeira1InicioSabado = tarifaBandeira1InicioSabado;
    }

    public String getTarifaBandeira1FimSabado() {
        return tarifaBandeira1FimSabado;
    }

    public void setTarifaBandeira1FimSabado(String tarifaBandeira1FimSabado) {
        this.tarifaBandeira1FimSabado = tarifaBandeira1FimSabado;
    }

    public void setGeocodeKeyGoogle(String geocodeKeyGoogle) {
        this.geocodeKeyGoogle = geocodeKeyGoogle;
    }

    /**
     * No fallback; null when ride_cost_min is absent.
     */
    public Double getRideCostMin() {
        return rideCostMin;
    }

    public void setRideCostMin(Double rideCostMin) {
        this.rideCostMin = rideCostMin;
    }

    /**
     * Null or empty reads back as the built-in fallback from getPlaceAutocompleteKey.
     */
    public void setPlaceAutocompleteKey(String placeAutocompleteKey) {
        this.placeAutocompleteKey = placeAutocompleteKey;
    }

    public String getReportServiceError() {
        return reportServiceError;
    }

    public void setReportServiceError(String reportServiceError) {
        this.reportServiceError = reportServiceError;
    }

    /**
     * Passing null brings back the 1.5 fallback in getStraightLineFactor.
     */
    public void setStraightLineFactor(Double straightLineFactor) {
        this.straightLineFactor = straightLineFactor;
    }

    public String getPriceTable() {
        return priceTable;
    }

    /**
     * Expects JSON array text. It is parsed only when getPriceTableItems is called, so malformed
     * text is not detected here.
     */
    public void setPriceTable(String priceTable) {
        this.priceTable = priceTable;
    }

}
