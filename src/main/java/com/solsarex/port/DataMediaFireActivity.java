package com.solsarex.port;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Abre a página do MediaFire ("page") para o usuário fazer a verificação. Quando a página começa
 * o download do arquivo, devolve RESULT_OK com url, ua, cookie e referer; Voltar cancela.
 */
public final class DataMediaFireActivity extends Activity {

    private WebView web;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        web = new WebView(this);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        web.setWebViewClient(new WebViewClient());
        web.setDownloadListener((url, userAgent, disposition, mimeType, length) -> {
            setResult(RESULT_OK, new Intent()
                    .putExtra("url", url)
                    .putExtra("ua", userAgent)
                    .putExtra("cookie", CookieManager.getInstance().getCookie(url))
                    .putExtra("referer", web.getUrl()));
            finish();
        });
        setContentView(web);
        web.loadUrl(DataDownload.page(getIntent().getStringExtra("page")));
    }
}
