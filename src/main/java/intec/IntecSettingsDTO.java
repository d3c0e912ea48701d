/*
 * Carries the invoice mailbox login that IntecSettingsDAO reads from vbIntecSettings.
 */
package intec;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class IntecSettingsDTO {
    private String accessEmail;
    private String accessEmailPass;
}
