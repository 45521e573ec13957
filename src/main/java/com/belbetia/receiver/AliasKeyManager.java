/*
 * Supplies one fixed certificate and private key to the TLS server side. It offers them only when
 * the requested key type is EC, and it never acts as a client.
 */
package com.belbetia.receiver;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509ExtendedKeyManager;

/**
 * Holds a single alias, certificate and key. Every lookup returns them whatever alias is passed,
 * so the chain is always this one certificate.
 */
class AliasKeyManager extends X509ExtendedKeyManager { final NativeReceiver owner; final String alias; final X509Certificate certificate; final PrivateKey key;
 AliasKeyManager(NativeReceiver owner, String alias, X509Certificate certificate, PrivateKey key) { this.owner = owner; this.alias = alias; this.certificate = certificate; this.key = key; }
 @Override public String[] getServerAliases(String keyType, Principal[] issuers) { return "EC".equals(keyType) ? new String[]{alias} : null; }
 @Override public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) { return "EC".equals(keyType) ? alias : null; }
 @Override public X509Certificate[] getCertificateChain(String eligibleAlias) { return new X509Certificate[]{certificate}; }
 /**
  * The client-side lookups return null, so no client certificate is ever offered.
  */
 @Override public PrivateKey getPrivateKey(String eligibleAlias) { return key; } @Override public String chooseClientAlias(String[] types, Principal[] issuers, Socket socket) { return null; } @Override public String[] getClientAliases(String type, Principal[] issuers) { return null; } }
