// Stand-in for the host: the capture devices it has found.
package cattura.agents.configuration.model.proxies.capture;

import cattura.agents.configuration.model.vos.capture.legacy.DeviceVO;
import cattura.agents.configuration.model.vos.capture.legacy.VideoDeviceVO;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.stream.Collectors;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

public class DeviceProxy extends Proxy {
    public static final String NAME = DeviceProxy.class.getSimpleName();

    private final List<DeviceVO> _devices;

    public DeviceProxy(List<DeviceVO> devices) {
        super(NAME, null);
        _devices = ImmutableList.copyOf(devices);
    }

    public List<DeviceVO> getDeviceList() {
        return _devices;
    }

    public List<VideoDeviceVO> getVideoDeviceList() {
        return _devices.stream()
            .filter(VideoDeviceVO.class::isInstance)
            .map(VideoDeviceVO.class::cast)
            .collect(Collectors.toList());
    }

    /** The device with that name or sanitized id; null when unknown. */
    public DeviceVO getDevice(String id) {
        return _devices.stream()
            .filter(device -> device.getName().equals(id) || device.getSanitizedID().equals(id))
            .findFirst()
            .orElse(null);
    }
}
