/*
 * Marker interface for state types; it declares no members.
 */
package de.melratix.androidapp.util.statemachine;

public interface IState {
}
