/*
 * Names three media players as lowercase constants carrying no extra data.
 */
package com.obdavex.client.enums;

public enum PlayerEnum {
    ffplay,
    vlc,
    iina
}
