package app.game;

import java.io.IOException;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * 音频播放控制器 (MusicPlayer)
 * <p>
 * 采用单例模式，负责游戏中 MIDI 音乐的加载、播放、停止以及音量控制。
 * 
 */
public class MusicPlayer {
    
    // 单例实例
    public static MusicPlayer instance;
    
    // MIDP 数据类型
    private Player player = null;
    private int trackId; // 记录当前播放的音轨ID
    
    // 音量控制接口
    VolumeControl volumeControl;

    /**
     * 获取单例实例
     * @return MusicPlayer 实例
     */
    public static MusicPlayer getInstance() {
        if (instance == null) {
            instance = new MusicPlayer();
        }
        return instance;
    }

    /**
     * 播放音频资源
     * @param resourcePath 资源路径 (如 "/music/menu.mid")
     * @param track 音轨编号，与当前音轨编号不同时重新加载
     * @param volume 音量等级，实际音量为其 50 倍
     */
    public void play(String resourcePath, int track, int volume) {
        // loadTrack always resets trackId to 0, so any nonzero track reloads the track on every
        // call. All failures are swallowed, including a null player after a failed load.
        try {
            // 1. 初始化播放器 (如果为空)
            if (player == null) {
                loadTrack(resourcePath);
            } else if (trackId != track) {
                // 如果当前播放ID不同，先释放旧的
                stop(0);
                // 加载新轨道
                loadTrack(resourcePath);
            }

            // 2. 设置音量
            if (volumeControl != null) {
                // VolumeControl levels run from 0 to 100, so volume 1 gives 50 and 2 gives 100.
                volumeControl.setLevel(volume * 50);
            }

            // 3. 开始播放
            // loopCount = -1 表示无限循环
            player.setLoopCount(-1);
            // start() 方法在 loadTrack 中没有调用，这里调用
            player.start();

        } catch (Exception ex) {
            // 忽略播放异常
        }
    }

    /**
     * 停止播放
     * @param resetFlag 重置标志 (0: 释放资源, 其他: 仅暂停/停止)
     */
    public void stop(int resetFlag) {
        try {
            if (player != null) {
                // Flag 0 releases the player and nulls it, so the next play loads the track again.
                if (resetFlag == 0) {
                    // 完全关闭并释放资源
                    player.deallocate();
                    player.close();
                    player = null;
                } else {
                    // 仅停止
                    player.stop();
                }
            }
        } catch (Exception e) {
            // 忽略停止异常
        }
    }

    /**
     * 加载音频文件
     * @param resourcePath 资源路径
     */
    public void loadTrack(String resourcePath) {
        try {
            // 创建播放器
            player = Manager.createPlayer(getClass().getResourceAsStream(resourcePath), "audio/midi");
            // Prefetching first realizes the player, so getControl below can return its
            // VolumeControl.
            player.prefetch();
            
            // 音轨 ID 重置为 0
            this.trackId = 0;
            
            // 获取音量控制
            volumeControl = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
        } catch (IOException ioEx) {
            // IO 异常
        } catch (Exception ex) {
            // 其他异常
        }
    }
}
