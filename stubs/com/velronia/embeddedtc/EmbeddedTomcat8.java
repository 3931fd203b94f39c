package com.velronia.embeddedtc;

/**
 * Stand-in for the maker's embedded Tomcat 8 launcher, which this project does not have. It
 * starts no web container: the server's code uses only this class's class loader, as the parent
 * of the client applications' jar loaders.
 */
public class EmbeddedTomcat8 {
}
