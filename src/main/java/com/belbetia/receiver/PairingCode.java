/*
 * Draws zero-padded six-digit codes, e.g. 42 gives 000042. It redraws 000000 and any repeat of the
 * last code returned.
 */
package com.belbetia.receiver;

import java.security.SecureRandom;
import java.util.Locale;

final class PairingCode { private final SecureRandom random; private String previous = "";
    PairingCode(SecureRandom random) { this.random = random; }
    synchronized String next() { String value; do { value = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000)); } while ("000000".equals(value) || previous.equals(value)); return previous = value; } }
