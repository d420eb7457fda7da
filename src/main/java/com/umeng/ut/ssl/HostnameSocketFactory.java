/*
 * Wraps a socket in TLS for the one host name given to the constructor, whatever host the caller
 * passes. Only the layered createSocket(Socket, String, int, boolean) builds a socket. It takes a
 * platform SSLCertificateSocketFactory and installs the shared trust managers from
 * TolerantTrustManager. It then builds an SSLSocket, enables every supported protocol and sets the
 * SNI name. Before returning, it checks the session against the default HttpsURLConnection
 * hostname verifier. Two instances are equal only when both hold the same non-empty host.
 */
package com.umeng.ut.ssl;

import android.net.SSLCertificateSocketFactory;
import android.os.Build;
import android.text.TextUtils;

import encoded.strings.decoder.StringDecoder;

import com.umeng.ut.util.DebugLog;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class HostnameSocketFactory extends SSLSocketFactory {
    /**
     * Reflective SNI setter, looked up on first use below API 17 and reused by later calls on this
     * instance.
     */
    private Method setHostnameMethod = null;
    private String host;
    /**
     * Default verifier captured at construction, so later calls to
     * HttpsURLConnection.setDefaultHostnameVerifier do not affect this instance.
     */
    private HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    public HostnameSocketFactory(String host) {
        super();
        this.host = host;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return new String[0];
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return new String[0];
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return null;
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return null;
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost,
        int localPort) throws IOException {
        return null;
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return null;
    }

    @Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
    	// The host argument is only logged; every later step uses this.host.
    	DebugLog.logInfo("", StringDecoder.decode(""), this.host, StringDecoder.decode(""), host, StringDecoder.decode(""), port, StringDecoder.decode(""), autoClose);
    	
    	// getDefault with a handshake timeout of 0 gives a factory with no handshake timeout.
    	SSLCertificateSocketFactory sf = (SSLCertificateSocketFactory)SSLCertificateSocketFactory.getDefault(0);
        int api = Build.VERSION.SDK_INT;
        if (api < 24) {
        	sf.setTrustManagers(TolerantTrustManager.getTrustManagers());
        } else {
        	sf.setTrustManagers(TolerantTrustManager.getTrustManagers());
        }
        DebugLog.logDebug("", StringDecoder.decode(""));
		
        SSLSocket sock;
        // Below API 23 the plain socket is not layered: if autoClose is set it is closed, and a
        // new TLS connection goes to its peer address on the given port. From API 23 the TLS layer
        // wraps s and is always told to close it (true).
        if(api < 23) {
            InetAddress inetAddress = s.getInetAddress();
            if (autoClose) {
                s.close();
            }
            sock = (SSLSocket)sf.createSocket(inetAddress, port);
        } else {
            sock = (SSLSocket)sf.createSocket(s, this.host, port, true);
        }
        DebugLog.logDebug("", StringDecoder.decode(""));
        // Enables every protocol the socket supports, not only the default set.
        String[] protocols = sock.getSupportedProtocols();
        sock.setEnabledProtocols(protocols);
        
        // API 17 and later use the public setHostname; older versions call a method found by
        // reflection. Any failure there is logged, and the handshake goes on without SNI.
        if (api >= 17) {
            sf.setHostname(sock, this.host);
        } else {
            try {
                // set the SNI host name by reflection on older platforms
                if(null == setHostnameMethod) {
                    setHostnameMethod = sock.getClass().getMethod(StringDecoder.decode(""), String.class);
                    setHostnameMethod.setAccessible(true);
                }
                setHostnameMethod.invoke(sock, this.host);
            } catch (Exception e) {
                DebugLog.logDebug("", StringDecoder.decode(""), e);
            }
        }

        // getSession starts the handshake if it has not run yet. A failed handshake surfaces
        // through the returned session rather than an exception here.
        SSLSession session = sock.getSession();
        // Rejects the socket when the peer certificate does not match this.host; the exception
        // message ends with the host.
        if (!this.hostnameVerifier.verify(this.host, session)) {
            throw new SSLPeerUnverifiedException(StringDecoder.decode("") + this.host);
        }

        String certHost = session.getPeerHost();        
        DebugLog.logInfo("", StringDecoder.decode(""), certHost);

        return sock;
    }
    
    /**
     * Equal only when this host is non-empty, o is a HostnameSocketFactory, and its host is
     * non-empty and equal. For example, a factory with an empty host is not equal even to itself.
     */
    public boolean equals(Object o) {
    	if (TextUtils.isEmpty(this.host) == false && o instanceof HostnameSocketFactory) {
    		String oh = ((HostnameSocketFactory)o).host;
    		
    		if(TextUtils.isEmpty(oh)) {
    			return false;
    		} else {
	    		if (this.host.equals(oh)) {
	    			return true;
	    		} else {
	    			return false;
	    		}
    		}
    	} else {
    		return false;
    	}
    }

    @Override
    public Socket createSocket() throws IOException {
        return null;
    }
}
