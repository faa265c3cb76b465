package org.zennono.hula.rpcclient;

/**
 *  Exception thrown when the Hula package tries to connect to a wiki
 * which implements a JSPWiki version of XML-RPC interface meta-data 
 * field  (e.g., wiki.getRPCVersionSupported) has a different value than
 * expected by this version of the Hula package.
 *
 */
public class UnsupportedWikiRPCException extends Exception {
    /**
     * Raised while constructing RPCClient when the server reports an interface version other than
     * 1.
     */
    public UnsupportedWikiRPCException(String msg) {
        super(msg);
    }
}
