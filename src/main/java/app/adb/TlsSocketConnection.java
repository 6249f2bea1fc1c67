/*
 * A transport over an existing socket that upgrades the connection to TLS 1.3. It uses the stored
 * client key and certificate, plus a PinningTrustManager bound back to this object. Until startTls
 * completes, input and output are unset and connected is false; afterwards both streams wrap the
 * TLS socket in counting streams. close closes the underlying socket.
 */
package app.adb;

import app.transport.Transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.invoke.VarHandle;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

public final class TlsSocketConnection implements Transport {
  public volatile boolean connected;
  public volatile CountingInputStream input;
  public volatile CountingOutputStream output;
  public Socket socket;
  public SigningCredentials credentials;
  public String host;
  public int port;
  public AdbMessageReader reader;
  public AuthState authState;
  public volatile String serverFingerprint;

  @Override
  public final OutputStream getOutputStream() {
    return output;
  }

  @Override
  public final InputStream getInputStream() {
    return input;
  }

  public final boolean isOpen() {
    Socket socket = this.socket;
    return socket.isConnected() && !socket.isClosed();
  }

  @Override
  public final void close() throws IOException {
    socket.close();
  }

  @Override
  public final void startTls() throws IOException {
    KeyManagerFactory keyManagerFactory;
    KeyStore keyStore;
    SSLContext sslContext;
    try {
      keyManagerFactory =
          KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      // An empty in-memory PKCS12 store holds only the client key under the alias "adb". The same
      // empty password is used for the key entry and for the key manager.
      keyStore = KeyStore.getInstance("PKCS12");
      keyStore.load(null);
      char[] noPassword = new char[0];
      SigningCredentials credentials = this.credentials;
      keyStore.setKeyEntry(
          "adb", credentials.privateKey, noPassword, new Certificate[] {credentials.certificate});
      keyManagerFactory.init(keyStore, noPassword);
      // The trust manager receives this connection as its pinStore, and the fence publishes that
      // field before the context starts using it.
      PinningTrustManager trustManager = new PinningTrustManager();
      trustManager.pinStore = this;
      VarHandle.storeStoreFence();
      sslContext = SSLContext.getInstance("TLSv1.3");
      sslContext.init(
          keyManagerFactory.getKeyManagers(), new TrustManager[] {trustManager}, new SecureRandom());
    } catch (GeneralSecurityException e) {
      // Any key-store or context failure surfaces as an IOException with the original cause
      // attached.
      throw new IOException("TLS initialization failed", e);
    }
    // The TLS socket is layered over the already-connected socket with autoClose set to true, so
    // closing the TLS socket also closes the plain one.
    SSLSocket tls = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, true);
    // Only TLS 1.3 is enabled on the socket.
    tls.setEnabledProtocols(new String[] {"TLSv1.3"});
    tls.startHandshake();
    InputStream inputStream = tls.getInputStream();
    input = new CountingInputStream(this, inputStream);
    OutputStream outputStream = tls.getOutputStream();
    output = new CountingOutputStream(this, outputStream);
    // connected is written last, after both volatile streams are assigned, so a thread that reads
    // true also sees the streams.
    connected = true;
  }
}
