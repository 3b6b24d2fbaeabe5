/*
 * Lombok data holder pairing an import ID with a tracking ID. Its toString renders a curl POST to
 * a local import endpoint, sending both values as a JSON body.
 */
package com.lordavo.api.v4.request.sv;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class ImportMarsFromVsesByCredentialCommand {
  private Long importId;
  private String trackingId;

  @Override
  public String toString() {
    return String.format("curl --request POST \\\n" +
        " --url http://localhost:9090/vses/import \\\n" +
        " --header 'content-type: application/json' \\\n" +
        " --data '{     \"importId\": %d," +
        "    \"trackingId\": \"%s\"}" +
        "'", importId, trackingId);

  }
}
