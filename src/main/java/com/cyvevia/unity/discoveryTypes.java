/*
 * Names three discovery modes: Bonjour, direct and cloud.
 */
package com.cyvevia.unity;

enum discoveryTypes {
 discoveryBonjour,
 discoveryDirect,
 discoveryCloud
}
