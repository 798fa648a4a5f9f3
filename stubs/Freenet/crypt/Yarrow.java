/* Stand-in for the Freenet client library's Yarrow random source; java.security does the work. */
package Freenet.crypt;

import java.security.SecureRandom;

public class Yarrow extends SecureRandom {
}
