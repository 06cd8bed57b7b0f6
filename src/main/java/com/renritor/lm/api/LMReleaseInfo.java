package com.renritor.lm.api;

import java.time.LocalDate;

/**
 * The next major release announced by the license service.
 */
public record LMReleaseInfo(String version, LocalDate releaseDate) {
}
