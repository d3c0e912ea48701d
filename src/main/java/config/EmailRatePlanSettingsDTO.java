/*
 * Holds the rate plan mailbox login read from vbEmailRatePlanSettings.
 */
package config;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class EmailRatePlanSettingsDTO {
    private String authEmail;
    private String authEmailPassword;
}
