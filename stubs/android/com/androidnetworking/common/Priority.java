/*
 * Stand-in for Fast Android Networking's Priority (not served by a registry).
 */
package com.androidnetworking.common;

public enum Priority {
    LOW, MEDIUM, HIGH, IMMEDIATE
}
