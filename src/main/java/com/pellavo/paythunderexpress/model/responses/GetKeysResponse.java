/*
 * Extends BaseResponse with a loyalty-card template id, an encrypted NFC keys string and the
 * LoyaltyCards template itself. The empty constructor marks an unfilled response with template_id
 * -1 and null for both references, while the three-argument one stores what it is given. No
 * decryption happens here: nfckeys is kept exactly as received.
 */
package com.pellavo.paythunderexpress.model.responses;

import com.pellavo.paythunderexpress.model.LoyaltyCards;

public class GetKeysResponse extends BaseResponse {

    /**
     * The id of the loyalty card template.
     * **/
    private int template_id;

    /**
     * The encrypted NFC keys.
     * **/
    private String nfckeys;

    /**
     * More detail of the loyalty card.
     * **/
    private LoyaltyCards template;


    /**
     * Stores the three values as given, with no check that template_id matches the template
     * object.
     */
    public GetKeysResponse(int template_id, String nfckeys, LoyaltyCards template) {
        this.template_id = template_id;
        this.nfckeys = nfckeys;
        this.template = template;
    }

    /**
     * -1 and nulls let a caller detect that no keys or template were filled in.
     */
    public GetKeysResponse(){
        this.template_id = -1;
        this.nfckeys = null;
        this.template = null;

    }

    // MÉTODOS GETTERS/SETTERS

        public int getTemplate_id() {
            return template_id;
        }

        /**
         * Accepts any int, including -1, with no check against the template object.
         */
        public void setTemplate_id(int template_id) {
            this.template_id = template_id;
        }

        public String getNfckeys() {
            return nfckeys;
        }

        public void setNfckeys(String nfckeys) {
            this.nfckeys = nfckeys;
        }

        public LoyaltyCards getTemplate() {
            return template;
        }

        public void setTemplate(LoyaltyCards template) {
            this.template = template;
        }

}
