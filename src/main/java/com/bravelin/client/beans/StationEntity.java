package com.bravelin.client.beans;

/**
 * A station of the stationList in the line query reply. The app reads none of its fields yet.
 */
public class StationEntity {
}
