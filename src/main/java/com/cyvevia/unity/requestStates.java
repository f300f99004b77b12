/*
 * Names the talk request states: none, and starting or stopping talk locally or remotely.
 */
package com.cyvevia.unity;

enum requestStates {
 noRequest, stopTalking, startTalking, stopTalkingRemote, startTalkingRemote
}
