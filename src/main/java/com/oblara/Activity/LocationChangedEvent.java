/*
 * Empty class with no fields or methods; only its type carries meaning.
 */
package com.oblara.Activity;

public class LocationChangedEvent {
}
