/*
 * Reads the vbIntecSettings login into an IntecSettingsDTO over a connection from DatabaseManager.
 * Unlike getEmailRatePlanSettings it never returns null: an empty table or a failed query both
 * give a DTO whose fields are null.
 */
package zalvaria.intec;

import com.reve.db.manager.DatabaseManager;

import intec.IntecSettingsDTO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.DatabaseUtil;

public class IntecSettingsDAO {
    private static final Logger logger = LoggerFactory.getLogger(IntecSettingsDAO.class);

    /**
     * Returns the invoice mailbox login of the first vbIntecSettings row; its fields stay null when
     * none is stored or the read fails.
     */
    public static IntecSettingsDTO getIntecSettings() {
        // Created up front, so the method returns an object even when the query fails.
        IntecSettingsDTO dto = new IntecSettingsDTO();
        Connection connection = null;
        PreparedStatement stmt = null;
        try {
            connection = DatabaseManager.getInstance().getConnection();
            stmt = connection.prepareStatement("SELECT itAccessEmail, itAccessEmailPass FROM vbIntecSettings");
            ResultSet resultSet = stmt.executeQuery();
            // With no row, both fields keep their null defaults.
            if (resultSet.next()) {
                dto.setAccessEmail(resultSet.getString("itAccessEmail"));
                dto.setAccessEmailPass(resultSet.getString("itAccessEmailPass"));
            }
            resultSet.close();
        } catch (Exception exception) {
            // Logged and swallowed; the caller sees null fields rather than an exception.
            logger.error("Error while getting intec settings:", exception);
        } finally {
            DatabaseUtil.closeDbRelatedConnection(connection, stmt);
        }
        return dto;
    }
}
