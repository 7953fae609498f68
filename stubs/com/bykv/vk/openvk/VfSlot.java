// Stand-in for the ad SDK (see TTVfSdk): the request for one ad.
package com.bykv.vk.openvk;

public final class VfSlot {
    final String codeId;

    private VfSlot(String codeId) {
        this.codeId = codeId;
    }

    public static final class Builder {
        private String codeId;

        public Builder setCodeId(String codeId) {
            this.codeId = codeId;
            return this;
        }

        /**
         * Ignores its argument, unlike the real SDK, which keeps it.
         */
        public Builder setSupportDeepLink(boolean support) {
            return this;
        }

        public Builder setImageAcceptedSize(int width, int height) {
            return this;
        }

        public VfSlot build() {
            return new VfSlot(codeId);
        }
    }
}
