package com.solsarex.port;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Selo do Shadow Hub: pede ao serviço de licença um ticket para o produto. A propriedade de sistema
 * "selo.service" aponta para outro endereço do serviço (a réplica deste computador, nos testes).
 */
final class Selo {

    static final String SERVICE = "https://shadowhub.example/api/selo";
    private static volatile String denial;

    private Selo() {}

    /** O ticket; "" quando o serviço recusa (motivo em lastDenial()); null sem serviço. */
    static String onlineTicket(Context context, String product) {
        try {
            HttpURLConnection con = (HttpURLConnection)
                    new URL(System.getProperty("selo.service", SERVICE)).openConnection();
            con.setConnectTimeout(15_000);
            con.setReadTimeout(15_000);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json");
            String body = new JSONObject().put("product", product)
                    .put("package", context.getPackageName()).toString();
            try (OutputStream out = con.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int code = con.getResponseCode();
            InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream();
            JSONObject answer = new JSONObject(in == null ? "{}" : DataDownload.text(in));
            String ticket = answer.optString("ticket");
            if (code == 200 && !ticket.isEmpty()) return ticket;
            denial = answer.optString("error");
            return "";
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    static String lastDenial() {
        return denial;
    }
}
