// Stand-in for the JSR-184 (Mobile 3D Graphics) Graphics3D of the phone, which no registry
// serves: only getProperties, reporting the capabilities of a plain software renderer.
package javax.microedition.m3g;

import java.util.Hashtable;

public class Graphics3D {
    private Graphics3D() {
    }

    public static Hashtable<String, Object> getProperties() {
        Hashtable<String, Object> p = new Hashtable<String, Object>();
        p.put("supportAntialiasing", Boolean.FALSE);
        p.put("supportTrueColor", Boolean.TRUE);
        p.put("supportDithering", Boolean.FALSE);
        p.put("supportMipmapping", Boolean.FALSE);
        p.put("supportPerspectiveCorrection", Boolean.TRUE);
        p.put("supportLocalCameraLighting", Boolean.FALSE);
        p.put("maxLights", Integer.valueOf(8));
        p.put("maxViewportWidth", Integer.valueOf(1024));
        p.put("maxViewportHeight", Integer.valueOf(1024));
        p.put("maxViewportDimension", Integer.valueOf(1024));
        p.put("maxTextureDimension", Integer.valueOf(256));
        p.put("maxSpriteCropDimension", Integer.valueOf(256));
        p.put("maxTransformsPerVertex", Integer.valueOf(4));
        p.put("numTextureUnits", Integer.valueOf(1));
        return p;
    }
}
