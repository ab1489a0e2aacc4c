/*
 * Names two script kinds, WATCH and RUN; the enum itself attaches no behaviour to either.
 */
package dev.belnodex.ttyclient.client.scripting

enum class ScriptType { WATCH, RUN }
