import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

// Загрузчик кадров спрайтов из .bin-ресурса.
final class PieceLoader  {
  // Имя ресурса-основы
  private String resourceName;

  // Массив загруженных кадров
  SpriteFrame[] pieces;

  // Загружает фреймы по индексам из imgIndices в список pieces.
  // Кадры, индексы которых перечислены в imgIndices, пропускаются.
  PieceLoader(String name, int[] imgIndices, boolean loadVectors) {
   resourceName = name;
   try {
    // The resource path is absolute because of the leading "/".
    InputStream in = resourceName.getClass().getResourceAsStream(
      "/" + resourceName + ".bin");
    DataInputStream in_stream = new DataInputStream(in);
    // Первый байт - количество кадров
    BrowserMidlet.pieceCount = in_stream.readUnsignedByte();
    pieces = new SpriteFrame[BrowserMidlet.pieceCount];
    for(int i = 0; i < pieces.length; i++){
      if (imgIndices == null) {
        // Когда imgIndices равно null, читаем все кадры.
        // SpriteFrame читает данные кадра из потока.
        pieces[i] = new SpriteFrame(this, in_stream, -1);
      } else {
        // Иначе читаем выборочно.
        int len = in_stream.readShort();
        boolean found = false;
        // Проверим, есть ли этот кадр в списке пропускаемых
        for(int j = 0; j < imgIndices.length; j++){
          if(imgIndices[j] == i) {
            found = true;
          }
        }
        // Each frame is a length short, 8 header bytes and len data bytes.
        if(found){
          // пропускаем кадр: 8 байт заголовка и данные
          pieces[i] = null;
          in_stream.skipBytes(8);
          in_stream.skipBytes(len);
        } else {
          pieces[i] = new SpriteFrame(this, in_stream, len);
        }
      }
      // Counts skipped frames too. serviceRepaints forces the progress repaint while this
      // constructor blocks.
      BrowserMidlet.piecesLoaded++;  // прогресс загрузки
      BrowserMidlet.pendingMenu.repaint();
      BrowserMidlet.pendingMenu.serviceRepaints();
    }
    in.close();
   } catch(Exception e) { }
  }

  // Выгрузка кадров по индексам
  final void unloadPieces(int[] imgIndices){
    for(int i = 0; i < imgIndices.length; i++){
      // Indices must be within pieces.
      if(pieces[imgIndices[i]] != null){
        pieces[imgIndices[i]].image = null;
        pieces[imgIndices[i]] = null;
      }
    }
    System.gc();
  }

  // Загружает кадр под индексом 21.
  final void loadSpecialPiece(int imgIndices){
    try {
      InputStream in = resourceName.getClass().getResourceAsStream(
        "/" + resourceName + ".bin");
      int len, i;
      DataInputStream in_stream = new DataInputStream(in);
      // Skips the frame-count byte.
      in_stream.skip(1);
      // Пропускаем первые 21 кадр
      for(i = 0; i < 21; i++){
        len = in_stream.readShort();
        in_stream.skipBytes(8);
        in_stream.skipBytes(len);
      }
      pieces[21] = new SpriteFrame(this, in_stream, -1);
      in.close();
    } catch(Exception e) { }
  }

  // Загружает список кадров из imgIndices.
  final void loadPieces(int[] imgIndices){
    // Простой пузырьковый сорт по возрастанию
    for(int i = 0; i < imgIndices.length - 1; i++){
      for(int j = i + 1; j < imgIndices.length; j++){
        if(imgIndices[i] > imgIndices[j]){
          int tmp = imgIndices[j];
          imgIndices[j] = imgIndices[i];
          imgIndices[i] = tmp;
        }
      }
    }
    for(int i = 0; i < imgIndices.length - 1; i++){
      for(int j = i + 1; j < imgIndices.length; j++){
        if(imgIndices[i] > imgIndices[j]){
          int tmp = imgIndices[j];
          imgIndices[j] = imgIndices[i];
          imgIndices[i] = tmp;
        }
      }
    }
    try {
      InputStream in = resourceName.getClass().getResourceAsStream(
        "/" + resourceName + ".bin");
      int len;
      DataInputStream in_stream = new DataInputStream(in);
      in_stream.skip(1);
      // Загружаем те фреймы, которые указаны в списке
      int lastSaved = 0;
      for(int j = 0; j < imgIndices.length; j++){
        int i = imgIndices[j];
        // пропускаем ненужные
        for(int k = lastSaved; k < i; k++){
          len = in_stream.readShort();
          in_stream.skipBytes(8);
          in_stream.skipBytes(len);
        }
        // здесь загружаем
        pieces[i] = new SpriteFrame(this, in_stream, -1);
        lastSaved = i + 1;
      }
      in.close();
    } catch(Exception e) { }
  }

  // Получить отдельный кадр из загруженных pieces.
  final Image getImage(int index){
    // Null for skipped or unloaded frames; an out-of-range index throws.
    if (pieces[index] == null) {
      return null;
    } else {
      return pieces[index].image;
    }
  }
}
