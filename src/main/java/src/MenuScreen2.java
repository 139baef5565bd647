/*
 * Holds menu screen state: loadResources reads the menu tables and icons, chooses the item order
 * from the save store status and seeds background particles, which updateParticles then moves
 * leftward each frame. loadResources must run before updateParticles, which reads the particle
 * array that loadResources creates.
 */
package src;

import javax.microedition.lcdui.Image;

public final class MenuScreen2
{
    GameCanvas owner;
    Image[] menuIcons;
    short[] menuPositions;
    short[][] menuData;
    byte[][] menuBytes;
    int slotCount;
    int selectedSlot;
    int itemCount;
    byte[] menuOrder;
    short horizonY = 160;
    byte selection;
    byte extraChoice;
    int mode;
    String[] labels;
    boolean active;
    byte phase;
    short[] xTable = {49, 104, 140, 136, 140, 136, 140, 138};
    short[] yTable = {190, 199, 196, 199, 198, 199};
    short[][] particles;
    Image exitIcon;

    public MenuScreen2(GameCanvas gc)
    {
        owner = gc;
    }

    public final void loadResources()
    {
        try
        {
            exitIcon = ResourceLoader.loadImage("/logo/exit.png");
        }
        catch (Exception ex) {}
        // The shared ResourceLoader fields are copied into this object before unloadVectors nulls
        // them, so the arrays stay reachable through these fields.
        ResourceLoader.loadVectors("/data/menu.data");
        menuPositions = ResourceLoader.vectorA;
        menuData = ResourceLoader.matrix;
        menuBytes = ResourceLoader.bytesE;
        ResourceLoader.unloadVectors();
        menuIcons = new Image[3];
        for (int i = 0; i < menuIcons.length; i++)
            menuIcons[i] = ResourceLoader.loadImageFromData(
                new StringBuffer().append("/ui/menu").append(i).append(".png").toString());
        initParticles();
        owner.saveStore.open();
        mode = owner.saveStore.getStatus();
        // Status 0 gives six entries without item 0; any other status puts item 0 first and reads
        // extraChoice from the first byte of record 6.
        if (mode == 0)
            menuOrder = new byte[]{1, 7, 3, 4, 5, 6};
        else
        {
            extraChoice = owner.loadRecord(6)[0];
            menuOrder = new byte[]{0, 1, 7, 3, 4, 5, 6};
        }
        owner.saveStore.close();
        itemCount = menuOrder.length;
        selection = 0;
        slotCount = 4;
    }

    private void initParticles()
    {
        // Each row holds x, y, a leftward step and its complement: x is 0 to 239, y is 0 to 309
        // while horizonY is 160, entry 3 is 0 to 3 and entry 2 is 4 minus entry 3, so the step is
        // 1 to 4.
        particles = new short[15][4];
        for (int i = 0; i < particles.length; i++)
        {
            particles[i][0] = (short)ResourceLoader.randomBelow(240);
            particles[i][1] = (short)ResourceLoader.randomBelow(150 + horizonY);
            particles[i][3] = (short)ResourceLoader.randomBelow(4);
            particles[i][2] = (short)(4 - particles[i][3]);
        }
    }

    public final void updateParticles()
    {
        for (int i = 0; i < particles.length; i++)
        {
            particles[i][0] = (short)(particles[i][0] - particles[i][2]);
            // A particle that passes x = -60 reappears beyond the right edge at x 270 to 369, with
            // a new y and a new step.
            if (particles[i][0] < -60)
            {
                particles[i][0] = (short)(ResourceLoader.randomBelow(100) + 240 + 30);
                particles[i][1] = (short)ResourceLoader.randomBelow(150 + horizonY);
                particles[i][3] = (short)ResourceLoader.randomBelow(4);
                particles[i][2] = (short)(4 - particles[i][3]);
            }
        }
    }

    public final void openLink(String url)
    {
        try
        {
            // Any exception from the platform request is ignored.
            owner.midlet.platformRequest(url);
        }
        catch (Exception ex) {}
    }
}
