// Stand-in for player-animation-library's PlayState: not the real thing.
package com.zigythebird.playeranimcore.enums;

public enum PlayState { CONTINUE, STOP }
