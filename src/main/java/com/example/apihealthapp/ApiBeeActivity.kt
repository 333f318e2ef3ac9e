package com.example.apihealthapp

import android.graphics.Color
import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

class ApiBeeActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 1. Creamos la WebView por código
        val webView = WebView(this)
        setContentView(webView)

        // 2. Configuración de la WebView
        val settings: WebSettings = webView.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true   // Ajuste de escala

        // Fondo transparente
        webView.setBackgroundColor(Color.TRANSPARENT)

        // 3. Clientes para controlar la navegación
        webView.webChromeClient = WebChromeClient()
        webView.webViewClient = object : WebViewClient() {}

        // 4. Recibir el ID del usuario desde la otra pantalla (0 si no viene)
        val userId = intent.getIntExtra("USER_ID", 0)

        if (userId > 0) {
            // Cargamos el reporte del usuario
            val url = "https://colmena-app.example/ver_reporte_movil.php?uid=$userId"
            webView.loadUrl(url)
        }
    }
}
