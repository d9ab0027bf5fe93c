/*
 * Holds one package-level string constant, SERVER_URL, and nothing else.
 */
package ru.lanvelor.cycle;

final class PetConfig {
    static final String SERVER_URL = "${pet.server}";
}
