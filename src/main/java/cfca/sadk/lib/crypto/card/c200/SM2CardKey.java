package cfca.sadk.lib.crypto.card.c200;

/**
 * 密码卡上的密钥（由密钥句柄指明）
 */
interface SM2CardKey {

    /**
     * @return 密钥句柄；包装的软件密钥为0
     */
    long getKeyHandle();
}
