/*
 * Answers the taxi service's remote calls with fixed XML strings so the client can run without the
 * real server. When the per-instance flag is off, every request goes to the inherited request
 * method and its answer is logged. When the flag is on, the method name picks a canned response,
 * and names with no stub are still sent to the real service. Two static counters shared by all
 * instances track consecutive calls, so repeated callStatus requests walk one ride through a fixed
 * series of states until a different method restarts it.
 */
package br.com.renrabex.taxifonecliente.remote.service;

import android.content.Context;
import android.util.Log;

import br.com.renrabex.taxifonecliente.remote.util.LogUtil;

import java.util.Map;

/**
 * Only tryToRequestUrlUpToMaxAttempts is overridden, so everything else is inherited from
 * TaxifoneServiceRequest. Faking is chosen per instance through isEnabled, while the call counters
 * below belong to the class.
 */
public class FakeTaxifoneServiceRequest extends TaxifoneServiceRequest {

    /**
     * Counts callStatus requests since the last reset and selects which ride step to return.
     * Because the field is static, every instance shares it. Example: callStatus, callStatus,
     * radar, callStatus gives steps 0, 1 and then 2, because radar does not reset the count. Any
     * other method sets it back to 0.
     */
    private static int callStatusConsecutiveCalls = 0;
    /**
     * Counts consecutive config requests. Like the callStatus counter, it is static and shared by
     * every instance. Any request for another method name sets it back to 0.
     */
    private static int configConsecutiveCalls = 0;
    // When false, every request is forwarded to the real service
    private boolean isEnabled = false;

    /**
     * All four arguments go unchanged to the superclass. The constructor never touches isEnabled,
     * so a new instance starts with faking off.
     */
    public FakeTaxifoneServiceRequest(String companyCode, int timeout, Context context, String versionCode) {
        super(companyCode, timeout, context, versionCode);
    }

    /**
     * The result is one of three things: a stub XML string, whatever the superclass returns, or
     * null when a login request carries an action that matches neither handled value. serviceHost
     * is only used on the forwarded paths, and the stubs ignore it.
     */
    @Override
    protected String tryToRequestUrlUpToMaxAttempts(String serviceHost, String serviceMethodName, Map<String, Object> parameters) {
        // Every path assigns this before the single return at the end.
        String response;

        // The flag is read on each call, so one instance can switch between real and fake answers
        // between two requests.
        if( ! isEnabled ) {
            response = super.tryToRequestUrlUpToMaxAttempts(serviceHost, serviceMethodName, parameters);
            // A null response is logged as the text "null", because the string concatenation
            // converts it.
            Log.d(LogUtil.getTag(getClass()), "resposta: " + response);
        }
        else {
            // Stays null only when no branch below assigns a value. The single case where that
            // happens is a login request whose action is neither of the two handled values.
            response = null;

            // This reset runs before the dispatch below, so it applies to every method name,
            // stubbed or forwarded. radar is exempt so that position polling between status polls
            // keeps the ride moving forward. A null serviceMethodName throws NullPointerException
            // on this first equals.
            if(!serviceMethodName.equals("callStatus") && !serviceMethodName.equals("radar"))
                callStatusConsecutiveCalls = 0;

            // config is exempt from its own reset. Example: config, config, login leaves the
            // counter at 1, then 2, then 0.
            if(!serviceMethodName.equals("config"))
                configConsecutiveCalls = 0;

            // Method names are matched with case-sensitive String.equals against exact literals,
            // and the first match wins.
            if( serviceMethodName.equals("config") ) {
                // Before building the stub, the request is logged as a query string using the
                // inherited toQueryString. Every stub branch below logs the same way.
                Log.d(LogUtil.getTag(getClass()), "requisição fake: " + serviceMethodName + "?" + toQueryString(parameters));

                // Returns the same payload on every call, whatever the parameters. A status of 1
                // marks success, and most feature switches are 0 or 1. Several elements hold
                // pipe-separated lists; driver_language even starts with an empty item. favoritos
                // and parceiros hold JSON array text with double-quoted keys.
                response = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>" +
                        "<response>" +
                        "<status>1</status>" +
                        "<particular>1</particular>" +
                        "<empresa>1</empresa>" +
                        "<accessibility>0</accessibility>" +
                        "<cpf>0</cpf>" +
                        "<agenda>1</agenda>" +
                        "<centro_custo>1|1,2</centro_custo>" +
                        "<rating>1</rating>" +
                        "<cancelar>0</cancelar>" +
                        "<quarto>0</quarto>" +
                        "<maxbagagens>0</maxbagagens>" +
                        "<maxpassageiros>0</maxpassageiros>" +
                        "<forma_pgto>Dinheiro|Paypal</forma_pgto>" +
                        "<forma_pgto_empresa>Dinheiro|Voucher|Cartao|e-Ticket|Outros</forma_pgto_empresa>" +
                        "<bandeiras_ccred>Visa|Mastercard|Amex</bandeiras_ccred>" +
                        "<msg_chat_list>Ok|Mensagem longa do disponível para enviar para o motorista|Digitar mensagem</msg_chat_list>" +
                        "<image_splash></image_splash>" +
                        "<TemPedidoEmAndamento>0</TemPedidoEmAndamento>" +
                        "<QtdePedidosAgendados>3</QtdePedidosAgendados>" +
                        "<Msg_client></Msg_client>" +
                        "<map_type>google</map_type>" +
                        "<map_key></map_key>" +
                        "<place_autocomplete_key>YOUR_PLACES_API_KEY</place_autocomplete_key>" +
                        "<arcondicionado>false</arcondicionado>" +
                        "<calcula_valor_corrida>1</calcula_valor_corrida>" +
                        "<zoom_default>17</zoom_default>" +
                        "<url_menu>https://www.android.com/</url_menu>" +
                        "<forcar_informar_cartao>0</forcar_informar_cartao>" +
                        "<taxi_especial>Moto-Táxi</taxi_especial>" +
                        "<taxi_especial_msg>confima o táxi especial</taxi_especial_msg>" +
                        "<paypal_user>YOUR_PAYPAL_API_USER</paypal_user>" +
                        "<paypal_pwd>YOUR_PAYPAL_API_PASSWORD</paypal_pwd>" +
                        "<paypal_signature>YOUR_PAYPAL_API_SIGNATURE</paypal_signature>" +
                        "<paypal_show_banner>0</paypal_show_banner>" +
                        "<favoritos>[{\"nome\": \"Sede (pré-carregado)\", \"logradouro\": \"Rua dos Ipês\", \"numero\": \"200\", \"bairro\": \"Barra Funda\", \"cidade\": \"São Paulo\", \"estado\": \"SP\", \"cep\": \"01000-000\", \"latitude\": -23.529895, \"longitude\": -46.663829}]</favoritos>" +
                        "<foursquare_client_id>YOUR_FOURSQUARE_CLIENT_ID</foursquare_client_id>" +
                        "<foursquare_client_secret>YOUR_FOURSQUARE_CLIENT_SECRET</foursquare_client_secret>" +
                        "<call_status_port>8759</call_status_port>" +
                        "<login_tab>login</login_tab>" +
                        "<fcbk>1</fcbk>" +
                        "<parceiros>[{\"nome\": \"Teste 1\", \"telefone\": \"14-5555-6666\", \"cidade\": \"Marília\", \"estado\": \"SP\"},{\"nome\": \"Teste 2\", \"telefone\": \"14-6666-5555\", \"cidade\": \"Bauru\", \"estado\": \"SP\"},{\"nome\": \"Teste 3\", \"telefone\": \"??-5555-6666\", \"cidade\": \"Belo Horizonte\", \"estado\": \"MG\"}]</parceiros>" +
                        "<desconto>Desconto Especial</desconto>" +
                        "<desconto_default>0</desconto_default>" +
                        "<desconto_msg>Confirma o desconto especial?</desconto_msg>" +
                        "<desconto_valor>5%</desconto_valor>" +
                        "<car_type>A|B</car_type>" +
                        "<driver_language>|Inglês|Espanhol</driver_language>" +
                        "<radar_ip>203.0.113.10</radar_ip>" +
                        "<radar_port>8887</radar_port>" +
                        "<radar_timer></radar_timer>" +
                        "<promo_code></promo_code>" +
                        "<allow_change_address>0</allow_change_address>" +
                        "<address_autocomplete>1</address_autocomplete>" +
                        "<ask_gender>1</ask_gender>" +
                        "<moto_taxi>1</moto_taxi>" +
                        "<tarifa_cidade>São Paulo</tarifa_cidade>" +
                        "<tarifa_estado>SP</tarifa_estado>" +
                        "<tarifa_bandeirada>4.5</tarifa_bandeirada>" +
                        "<tarifa_km_b1>2.75</tarifa_km_b1>" +
                        "<tarifa_km_b2>3.73</tarifa_km_b2>" +
                        "<tarifa_moto_bandeirada>1.0</tarifa_moto_bandeirada>" +
                        "<tarifa_moto_km_b1>1.5</tarifa_moto_km_b1>" +
                        "<tarifa_moto_km_b2>2.0</tarifa_moto_km_b2>" +
                        "<tarifa_fator>1.1</tarifa_fator>" +
                        "<tarifa_msg>abc</tarifa_msg>" +
                        "<tarifa_bandeira1_inicio>7:00</tarifa_bandeira1_inicio>" +
                        "<tarifa_bandeira2_inicio>19:00</tarifa_bandeira2_inicio>" +
                        "<tarifa_bandeira1_inicio_sabado></tarifa_bandeira1_inicio_sabado>" +
                        "<tarifa_bandeira1_fim_sabado></tarifa_bandeira1_fim_sabado>" +
                        "<share_app>Taxifone\nhttps://play.google.com/store/apps/details?id=br.com.renrabex.taxifonecliente</share_app>" +
                        "<fixed_price>0</fixed_price>" +
                        "<ride_cost>fixed_with_discount</ride_cost>" +
                        "<ride_cost_descr_particular>Desc. Particular</ride_cost_descr_particular>" +
                        "<ride_cost_descr_company>Desc. Empresa</ride_cost_descr_company>" +
                        "<ride_cost_min>10.0</ride_cost_min>" +
                        "<straight_line_factor>1.8</straight_line_factor>" +
                        "<error></error>" +
                        "</response>";
                // Counted only after the payload is built. A first config call after any other
                // method therefore moves the counter from 0 to 1.
                configConsecutiveCalls++;
            }
            else if( serviceMethodName.equals("checkAuth") ) {
                // Returns a fixed successful answer. The parameters are only logged and do not
                // change the result.
                Log.d(LogUtil.getTag(getClass()), "requisição fake: " + serviceMethodName + "?" + toQueryString(parameters));

                response = "" +
                        "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>" +
                        "<response>" +
                        "<status>1</status>" +
                        "<password_status>1</password_status>" +
                        "<email>usuario@teste.example</email>" +
                        "</response>";
            }
            else if(serviceMethodName.equals("setPassword")) {
                Log.d(LogUtil.getTag(getClass()), "requisição fake: " + serviceMethodName + "?" + toQueryString(parameters));

                // Always reports status 1 with an empty error, whatever values were sent.
                response = "" +
                        "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>" +
                        "<response>" +
                        "<status>1</status>" +
                        "<error></error>" +
                        "</response>";
            }
            else if(serviceMethodName.equals("login")) {
                // The response depends on the "action" parameter. The two checks below are
                // separate ifs, not else-if, but one value cannot equal both literals, so at most
                // one of them assigns.
                Log.d(LogUtil.getTag(getClass()), "requisição fake: " + serviceMethodName + "?" + toQueryString(parameters));

                // parameters must hold a non-null "action" value, or this equals throws
                // NullPointerException. An action other than the two literals leaves response
                // null.
                if(parameters.get("action").equals("login")) {
                    // Corporate account answer. The empresas element uses single-quoted text,
                    // unlike the double-quoted arrays in config. The default ids trace a path
                    // through that tree: company 1 has unit 2, unit 2 has department 4, and
                    // department 4 lists cost centres D and E, so E is a valid default.
                    response = "" +
                            "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>" +
                            "<response>" +
                            "<status>1</status>" +
                            "<pin></pin>" +
                            "<name>Maria Exemplo</name>" +
                            "<email>usuario@teste.example</email>" +
                            "<companyid>3</companyid>" +
                            "<client_code>3089</client_code>" +
                            "<mobile>14900000000</mobile>" +
                            "<re>1</re>" +
                            "<account_type>corporate</account_type>" +
                            "<empresas>[{'nome': 'Empresa 1','id': 1,'extra1': 'Extra 1.1','extra1List': ['val 1', 'val 2'],'extra2': 'Extra 1.2','extra2List': null,'unidades':[{'id': 1, 'nome': 'Unidade 1', 'departamentos': [{'id': 1, 'nome': 'Departamento 1', 'centrosDeCusto': ['A', 'B']}, {'id': 2, 'nome': 'Departamento 2', 'centrosDeCusto': ['A']}]},{'id': 2, 'nome': 'Unidade 2', 'departamentos': [{'id': 3, 'nome': 'Departamento 3', 'centrosDeCusto': ['C']}, {'id': 4, 'nome': 'Departamento 4', 'centrosDeCusto': ['D','E']}]}]},{'nome': 'Empresa 2','id': 2,'extra2': 'Extra 2.2'}]</empresas>" +
                            "<empresa_id_default>1</empresa_id_default>" +
                            "<unidade_id_default>2</unidade_id_default>" +
                            "<departamento_id_default>4</departamento_id_default>" +
                            "<centro_custo_default>E</centro_custo_default>" +
                            "<paypal_plus_balance></paypal_plus_balance>" +
                            "<paypal_plus_remcard></paypal_plus_remcard>" +
                            "<error></error>" +
                            "</response>";
                }

                if(parameters.get("action").equals("registry")) {
                    // The registry answer carries fewer fields than the login answer. pin is 0,
                    // and cpf, re and companyid are empty.
                    response = "" +
                            "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>" +
                            "<response>" +
                            "<status>1</status>" +
                            "<pin>0</pin>" +
                            "<error></error>" +
                            "<mobile>14900000000</mobile>" +
                            "<name>Maria Exemplo</name>" +
                            "<cpf></cpf>" +
                            "<email>usuario@teste.example</email>" +
                            "<re></re>" +
                            "<companyid></companyid>" +
                            "</response>";
                }
            }
            else if(serviceMethodName.equals("call")) {
                Log.d(LogUtil.getTag(getClass()), "requisição fake: " + serviceMethodName + "?" + toQueryString(parameters));

                // The request code returned here is fixed at 2055. The callStatus steps always
                // report code 804, whatever this call returned.
                response = "" +
                        "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>" +
                        "<response>" +
                        "<status>1</status>" +
                        "<error></error>" +
                        "<code>2055</code>" +
                        "<obs>Acesse a funcao para acompanhar seu pedido. OBRIGADO!</obs>" +
                        "</response>";
            }
            else if(serviceMethodName.equals("callStatus")) {
                // The counter value picks the step. Values 0 through 5 each have their own
                // response. Any other value, including 6 and above, gets the final step.
                Log.d(LogUtil.getTag(getClass()), "requisição fake: " + serviceMethodName + "?" + toQueryString(parameters));

                // Each consecutive call advances the simulated ride one step
                if( callStatusConsecutiveCalls == 0 ) {
                    // Step 0: the ride is ABERTA and the taxi coordinates and vehicle fields are
                    // empty. Passenger and destination coordinates stay the same in every step.
                    response = "" +
                            "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>" +
                            "<response>" +
                            "<status>1</status>" +
                            "<lat_taxi></lat_taxi>" +
                            "<lng_taxi></lng_taxi>" +
                            "<lat_passenger>-23.529872</lat_passenger>" +
                            "<lng_passenger>-46.663857</lng_passenger>" +
                            "<prefix></prefix>" +
                            "<model></model>" +
                            "<phone></phone>" +
                            "<phone_cooperativa>14-3000-0000</phone_cooperativa>" +
                            "<nome_cooperativa>Central Modelo</nome_cooperativa>" +
                            "<coop>Pedido: 0856 - Servidor Taxifone</coop>" +
                            "<obs>Localizando veículo...</obs>" +
                            "<code>804</code>" +
                            "<Msg_client></Msg_client>" +
                            "<ride_status>ABERTA</ride_status>" +
                            "<title>Teste 1</title>" +
                            "<destination>R. das Palmeiras, 50 - Jardim Exemplo, São Bernardo do Campo - SP</destination>" +
                            "<lat_destination>-23.746518</lat_destination>" +
                            "<lng_destination>-46.577719</lng_destination>" +
                            "</response>";
                }
                else if( callStatusConsecutiveCalls == 1 ) {
                    // Step 1: the first step with a taxi position and driver fields, with status
                    // ENCAMINHADA. It is the only step that carries price fields, and they add up:
                    // 150.00 minus 25.00 gives 125.00.
                    response = "" +
                            "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>" +
                            "<response>" +
                            "<status>1</status>" +
                            "<lat_taxi>-23.530055</lat_taxi>" +
                            "<lng_taxi>-46.657694</lng_taxi>" +
                            "<lat_passenger>-23.529872</lat_passenger>" +
                            "<lng_passenger>-46.663857</lng_passenger>" +
                            "<prefix>7702</prefix>" +
                            "<model>teste</model>" +
                            "<phone_motorista>abc</phone_motorista>" +
                            "<nome_motorista>Fulano de Tal</nome_motorista>" +
                            "<phone_cooperativa>14-3000-0000</phone_cooperativa>" +
                            "<nome_cooperativa>Central Modelo</nome_cooperativa>" +
                            "<coop>Pedido: 0804 - OS: 260099 - Central Modelo - (11)4000-0000</coop>" +
                            "<obs></obs>" +
                            "<code>804</code>" +
                            "<Msg_client></Msg_client>" +
                            "<ride_status>ENCAMINHADA</ride_status>" +
                            "<title>Teste 2</title>" +
                            "<destination>R. das Palmeiras, 50 - Jardim Exemplo, São Bernardo do Campo - SP</destination>" +
                            "<lat_destination>-23.746518</lat_destination>" +
                            "<lng_destination>-46.577719</lng_destination>" +
                            "<price_gross>150.00</price_gross>" +
                            "<price_discount>25.00</price_discount>" +
                            "<price_total>125.00</price_total>" +
                            "</response>";
                }
                else if( callStatusConsecutiveCalls == 2 ) {
                    // Step 2: still ENCAMINHADA, with the taxi at new coordinates. prefix is 7701
                    // here but 7702 in every other filled step, and there are no price fields.
                    response = "" +
                            "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>" +
                            "<response>" +
                            "<status>1</status>" +
                            "<lat_taxi>-23.528858</lat_taxi>" +
                            "<lng_taxi>-46.662627</lng_taxi>" +
                            "<lat_passenger>-23.529872</lat_passenger>" +
                            "<lng_passenger>-46.663857</lng_passenger>" +
                            "<prefix>7701</prefix>" +
                            "<model>teste</model>" +
                            "<phone_motorista>abc</phone_motorista>" +
                            "<nome_motorista>Fulano de Tal</nome_motorista>" +
                            "<phone_cooperativa>14-3000-0000</phone_cooperativa>" +
                            "<nome_cooperativa>Central Modelo</nome_cooperativa>" +
                            "<coop>Pedido: 0804 - OS: 260099 - Central Modelo - (11)4000-0000</coop>" +
                            "<obs></obs>" +
                            "<code>804</code>" +
                            "<Msg_client></Msg_client>" +
                            "<ride_status>ENCAMINHADA</ride_status>" +
                            "<title>Teste 3</title>" +
                            "<destination>R. das Palmeiras, 50 - Jardim Exemplo, São Bernardo do Campo - SP</destination>" +
                            "<lat_destination>-23.746518</lat_destination>" +
                            "<lng_destination>-46.577719</lng_destination>" +
                            "</response>";
                }
                else if( callStatusConsecutiveCalls == 3 ) {
                    // Step 3: the ride becomes INICIADA, with the same taxi coordinates as step 2.
                    // From this step on the title element is absent.
                    response = "" +
                            "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>" +
                            "<response>" +
                            "<status>1</status>" +
                            "<lat_taxi>-23.528858</lat_taxi>" +
                            "<lng_taxi>-46.662627</lng_taxi>" +
                            "<lat_passenger>-23.529872</lat_passenger>" +
                            "<lng_passenger>-46.663857</lng_passenger>" +
                            "<prefix>7702</prefix>" +
                            "<model>teste</model>" +
                            "<phone_motorista>14-90000-0000</phone_motorista>" +
                            "<nome_motorista>Fulano de Tal</nome_motorista>" +
                            "<phone_cooperativa>14-3000-0000</phone_cooperativa>" +
                            "<nome_cooperativa>Central Modelo</nome_cooperativa>" +
                            "<coop>Pedido: 0804 - OS: 260099 - Central Modelo - (11)4000-0000</coop>" +
                            "<obs></obs>" +
                            "<code>804</code>" +
                            "<Msg_client></Msg_client>" +
                            "<ride_status>INICIADA</ride_status>" +
                            "<destination>R. das Palmeiras, 50 - Jardim Exemplo, São Bernardo do Campo - SP</destination>" +
                            "<lat_destination>-23.746518</lat_destination>" +
                            "<lng_destination>-46.577719</lng_destination>" +
                            "</response>";
                }
                else if( callStatusConsecutiveCalls == 4 ) {
                    // Step 4: still INICIADA. Only the taxi coordinates change from step 3.
                    response = "" +
                            "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>" +
                            "<response>" +
                            "<status>1</status>" +
                            "<lat_taxi>-23.603457</lat_taxi>" +
                            "<lng_taxi>-46.651138</lng_taxi>" +
                            "<lat_passenger>-23.529872</lat_passenger>" +
                            "<lng_passenger>-46.663857</lng_passenger>" +
                            "<prefix>7702</prefix>" +
                            "<model>teste</model>" +
                            "<phone_motorista>14-90000-0000</phone_motorista>" +
                            "<nome_motorista>Fulano de Tal</nome_motorista>" +
                            "<phone_cooperativa>14-3000-0000</phone_cooperativa>" +
                            "<nome_cooperativa>Central Modelo</nome_cooperativa>" +
                            "<coop>Pedido: 0804 - OS: 260099 - Central Modelo - (11)4000-0000</coop>" +
                            "<obs></obs>" +
                            "<code>804</code>" +
                            "<Msg_client></Msg_client>" +
                            "<ride_status>INICIADA</ride_status>" +
                            "<destination>R. das Palmeiras, 50 - Jardim Exemplo, São Bernardo do Campo - SP</destination>" +
                            "<lat_destination>-23.746518</lat_destination>" +
                            "<lng_destination>-46.577719</lng_destination>" +
                            "</response>";
                }
                else if( callStatusConsecutiveCalls == 5 ) {
                    // Step 5: still INICIADA, with the taxi at a further position.
                    response = "" +
                            "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>" +
                            "<response>" +
                            "<status>1</status>" +
                            "<lat_taxi>-23.685856</lat_taxi>" +
                            "<lng_taxi>-46.607879</lng_taxi>" +
                            "<lat_passenger>-23.529872</lat_passenger>" +
                            "<lng_passenger>-46.663857</lng_passenger>" +
                            "<prefix>7702</prefix>" +
                            "<model>teste</model>" +
                            "<phone_motorista>14-90000-0000</phone_motorista>" +
                            "<nome_motorista>Fulano de Tal</nome_motorista>" +
                            "<phone_cooperativa>14-3000-0000</phone_cooperativa>" +
                            "<nome_cooperativa>Central Modelo</nome_cooperativa>" +
                            "<coop>Pedido: 0804 - OS: 260099 - Central Modelo - (11)4000-0000</coop>" +
                            "<obs></obs>" +
                            "<code>804</code>" +
                            "<Msg_client></Msg_client>" +
                            "<ride_status>INICIADA</ride_status>" +
                            "<destination>R. das Palmeiras, 50 - Jardim Exemplo, São Bernardo do Campo - SP</destination>" +
                            "<lat_destination>-23.746518</lat_destination>" +
                            "<lng_destination>-46.577719</lng_destination>" +
                            "</response>";
                }
                else {
                    // Final step for a counter of 6 or more, or any negative value. The ride is
                    // AVALIAR and the taxi coordinates equal the destination coordinates. Every
                    // later callStatus returns this same answer until another method resets the
                    // counter.
                    response = "" +
                            "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>" +
                            "<response>" +
                            "<status>1</status>" +
                            "<lat_taxi>-23.746518</lat_taxi>" +
                            "<lng_taxi>-46.577719</lng_taxi>" +
                            "<lat_passenger>-23.529872</lat_passenger>" +
                            "<lng_passenger>-46.663857</lng_passenger>" +
                            "<prefix>7702</prefix>" +
                            "<model>teste</model>" +
                            "<phone_motorista>14-90000-0000</phone_motorista>" +
                            "<nome_motorista>Fulano de Tal</nome_motorista>" +
                            "<phone_cooperativa>11-5555-6666</phone_cooperativa>" +
                            "<nome_cooperativa>Central Modelo</nome_cooperativa>" +
                            "<coop>Pedido: 0804 - OS: 260099 - Central Modelo - (11)4000-0000</coop>" +
                            "<obs></obs>" +
                            "<code>804</code>" +
                            "<Msg_client></Msg_client>" +
                            "<ride_status>AVALIAR</ride_status>" +
                            "<destination>R. das Palmeiras, 50 - Jardim Exemplo, São Bernardo do Campo - SP</destination>" +
                            "<lat_destination>-23.746518</lat_destination>" +
                            "<lng_destination>-46.577719</lng_destination>" +
                            "</response>";
                }

                // Incremented after the step is chosen, so the first call after a reset returns
                // step 0. The counter would wrap to a negative value past Integer.MAX_VALUE, which
                // still selects the final step.
                callStatusConsecutiveCalls++;
            }
            else if(serviceMethodName.equals("history")){
                Log.d(LogUtil.getTag(getClass()), "requisição fake: " + serviceMethodName + "?" + toQueryString(parameters));

                // Returns a list of taxi elements inside agenda. It has no top-level status
                // element, and whitespace comes before the response element.
                response = "" +
                        "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>" +
                        "  <response><agenda><taxi><status>CANCELADA</status><code>153595</code><date>201510151625</date><date_scheduled></date_scheduled><address>RUA DAS FLORES, 10</address><district>PROFESSOR ANTONIO DA SILVA PENTEADO</district><city>MARILIA</city><state>SP</state></taxi><taxi><status>CANCELADA</status><code>136329</code><date>201510061534</date><date_scheduled></date_scheduled><address>RUA DOS IPES, 200 - BL 1, AP 11</address><district>BARRA FUNDA</district><city>SAO PAULO</city><state>SP</state></taxi><taxi><status>CANCELADA</status><code>136288</code><date>201510061519</date><date_scheduled></date_scheduled><address>RUA DOS IPES, 200 - BL 1, AP 11</address><district>BARRA FUNDA</district><city>SAO PAULO</city><state>SP</state></taxi><taxi><status>CANCELADA</status><code>136199</code><date>201510061438</date><date_scheduled></date_scheduled><address>RUA DOS IPES, 200 - BL 1, AP 11</address><district>BARRA FUNDA</district><city>SAO PAULO</city><state>SP</state></taxi><taxi><status>CANCELADA</status><code>136196</code><date>201510061438</date><date_scheduled></date_scheduled><address>RUA DOS IPES, 200 - BL 1, AP 11</address><district>BARRA FUNDA</district><city>SAO PAULO</city><state>SP</state></taxi><taxi><status>CANCELADA</status><code>134632</code><date>201510051857</date><date_scheduled></date_scheduled><address>RUA DOS IPES, 200 - BL 1, AP 11</address><district>BARRA FUNDA</district><city>SAO PAULO</city><state>SP</state></taxi><taxi><status>CANCELADA</status><code>134575</code><date>201510051819</date><date_scheduled></date_scheduled><address>RUA DOS IPES, 200 - BL 1, AP 11</address><district>BARRA FUNDA</district><city>SAO PAULO</city><state>SP</state></taxi></agenda></response>";
            }
            else if(serviceMethodName.equals("status")){
                Log.d(LogUtil.getTag(getClass()), "requisição fake: " + serviceMethodName + "?" + toQueryString(parameters));

                // Here the status element holds the ride state as text, not the 1 used for success
                // in the other stubs.
                response = "" +
                        "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>" +
                        "  <response><status>CANCELADA</status><taxi_id>7702</taxi_id><model>AAA-1234 / SPIN/BRANCA</model><obs>2015 /</obs><code>7153595</code><date>201510151625</date><date_scheduled></date_scheduled><address>RUA DAS FLORES, 10</address><district>PROFESSOR ANTONIO DA SILVA PENTEADO</district><city>MARILIA</city><state>SP</state><destination>teste</destination><price></price><discount>30%</discount></response>";
            }
            else if(serviceMethodName.equals("getpaypalplustoken")) {
                Log.d(LogUtil.getTag(getClass()), "requisição fake: " + serviceMethodName + "?" + toQueryString(parameters));

                // Returns a response whose token element is empty.
                response = "" +
                        "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>" +
                        "  <response><token></token></response>";
            }
            else if(serviceMethodName.equals("getpaypalplustoken")) {
                Log.d(LogUtil.getTag(getClass()), "requisição fake: " + serviceMethodName + "?" + toQueryString(parameters));

                response = "" +
                        "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>" +
                        "  <response><token></token></response>";
            }
            else if(serviceMethodName.equals("currentStatus")) {
                Log.d(LogUtil.getTag(getClass()), "requisição fake: " + serviceMethodName + "?" + toQueryString(parameters));

                // Reports no ride in progress and zero scheduled rides. The config stub reports 3
                // scheduled rides, so the two answers can disagree within one session.
                response = "" +
                        "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>" +
                        " <response><status>1</status><TemPedidoEmAndamento>0</TemPedidoEmAndamento><QtdePedidosAgendados>0</QtdePedidosAgendados><Msg_client></Msg_client><error></error></response>";
            }
            else if(serviceMethodName.equals("changeDestination")) {
                Log.d(LogUtil.getTag(getClass()), "requisição fake: " + serviceMethodName + "?" + toQueryString(parameters));

                // Always reports that the destination change succeeded, with a fixed message.
                response = "" +
                        "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>" +
                        " <response><status>1</status><error></error><msg>Destino alterado com sucesso!</msg></response>";
            }
            else if(serviceMethodName.equals("originNonStandard")) {
                Log.d(LogUtil.getTag(getClass()), "requisição fake: " + serviceMethodName + "?" + toQueryString(parameters));

                // Returns the discount fields. desconto_valor is currency text here, while config
                // gives a percentage.
                response = "" +
                        "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>" +
                        "<response><status>1</status><error></error>" +
                        "<msg></msg><desconto>Desconto Especial</desconto>" +
                        "<desconto_msg>desconto_msg?</desconto_msg>" +
                        "<desconto_valor>R$1.00</desconto_valor>" +
                        "<fixed_price>0</fixed_price>" +
                        "<ride_cost_descr_particular>Mensagem particular</ride_cost_descr_particular>" +
                        "<ride_cost_descr_company>Mensagem empresa</ride_cost_descr_company>" +
                        "</response>";
            }
            else {
                // Names with no stub, radar among them, still reach the real service while faking
                // is on. Those calls therefore still need network access.
                response = super.tryToRequestUrlUpToMaxAttempts(serviceHost, serviceMethodName, parameters);
            }

            // One log call here covers every fake and forwarded answer on this path, including a
            // null one.
            Log.d(LogUtil.getTag(getClass()), "resposta: " + response);
        }

        return response;
    }

}
