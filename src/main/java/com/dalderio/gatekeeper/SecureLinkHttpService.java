package com.dalderio.gatekeeper;

import com.dalderio.gatekeeper.web.beans.RegisterRequest;
import com.dalderio.gatekeeper.web.beans.RegisterResponse;

import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.InsecureTrustManagerFactory;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.netty.http.client.HttpClient;
import reactor.netty.transport.ProxyProvider;

/**
 * Posts registrations to the server's HTTPS API.
 */
@Service
public class SecureLinkHttpService {

    private final ProxyProperties proxyProperties;
    private final RssScProperties rssScProperties;
    private final int registrationPort;

    SecureLinkHttpService(ProxyProperties proxyProperties, RssScProperties rssScProperties,
            @Value("${registrationPort:443}") int registrationPort) {
        this.proxyProperties = proxyProperties;
        this.rssScProperties = rssScProperties;
        this.registrationPort = registrationPort;
    }

    /**
     * POST the request to https://host:registrationPort/api/register.
     *
     * @param trustAllSsl trust any certificate
     * @param host        server host; null for the configured one
     * @param request     the registration
     * @param useProxy    go through the configured proxy
     * @return the server's answer; an error status throws WebClientResponseException
     */
    public RegisterResponse postRegister(boolean trustAllSsl, String host, RegisterRequest request, boolean useProxy) {
        HttpClient client = HttpClient.create();
        if (trustAllSsl) {
            client = client.secure(ssl -> ssl.sslContext(
                    SslContextBuilder.forClient().trustManager(InsecureTrustManagerFactory.INSTANCE)));
        }
        if (useProxy && proxyProperties.isConfigured()) {
            client = client.proxy(proxy -> proxy.type(ProxyProvider.Proxy.HTTP).host(proxyProperties.getHost())
                    .port(proxyProperties.getPort()));
        }
        return WebClient.builder().clientConnector(new ReactorClientHttpConnector(client)).build().post()
                .uri("https://" + (host == null ? rssScProperties.getServerHost() : host) + ":" + registrationPort + "/api/register").bodyValue(request).retrieve()
                .bodyToMono(RegisterResponse.class).block();
    }
}
