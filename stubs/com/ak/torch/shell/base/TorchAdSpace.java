// Stand-in for the Torch (360) ad SDK: an ad slot by id.
package com.ak.torch.shell.base;

public class TorchAdSpace {

    private final String slotId;

    public TorchAdSpace(String slotId) {
        this.slotId = slotId;
    }

    public String getSlotId() {
        return slotId;
    }
}
