/*
 * Kinds of data a season-reset provider can declare that it resets.
 */
package yt.kingez341.omnipanel.api.season;

public enum SeasonResetCapability { ECONOMY, STATISTICS, RANKS, CUSTOM_DATA }
